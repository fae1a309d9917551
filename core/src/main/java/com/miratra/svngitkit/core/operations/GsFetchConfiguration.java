package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;

import org.jetbrains.annotations.NotNull;

/**
 * Pairs fetch parameters with an author mapping; neither may be null.
 */
public class GsFetchConfiguration
{
	/**
	 * Returns default fetch configuration.
	 */
	public static GsFetchConfiguration createDefault()
	{
		return new GsFetchConfiguration(
				new GsFetchParameters(),
				IGsAuthorMapping.DEFAULT);
	}

	private final GsFetchParameters parameters;
	private final IGsAuthorMapping authorMapping;

	/**
	 * Creates fetch configuration for given parameters and author mapping.
	 *
	 * @param fetchParameters fetch parameters.
	 * @param authorMapping author mapping.
	 */
	public GsFetchConfiguration(
			@NotNull GsFetchParameters fetchParameters,
			@NotNull IGsAuthorMapping authorMapping)
	{
		this.parameters = fetchParameters;
		this.authorMapping = authorMapping;
	}

	/**
	 * Returns additional parameters for fetch operation.
	 */
	@NotNull
	public GsFetchParameters getParameters()
	{
		return parameters;
	}

	/**
	 * Returns author mapping.
	 */
	@NotNull
	public IGsAuthorMapping getAuthorMapping()
	{
		return authorMapping;
	}

	/**
	 * Returns clone object of this instance.
	 *
	 * @return clone of this instance.
	 */
	public GsFetchConfiguration createClone()
	{
		// The parameters are cloned, so changes to the copy's parameters do not reach this
		// instance; the author mapping instance is shared.
		return new GsFetchConfiguration(parameters.createClone(), authorMapping);
	}
}
