/*
 * Collects a filter, transport, listener and callback for one conversion, then copies them into
 * the BuilderContext taken from the ConversionContext and starts that context's runner. These
 * settings stay in this object's fields until execute, so the order of the with/set calls does not
 * matter. An unset filter or transport falls back to its DEFAULT constant, while an unset listener
 * or callback stays null. withTransform instead swaps in a derived BuilderContext at once, so
 * every transform must be added before execute.
 */
package org.tmatesoft.translator.convert;

import org.tmatesoft.translator.engine.Filter;
import org.tmatesoft.translator.engine.FilterWrapper;
import org.tmatesoft.translator.engine.RunMode;
import org.tmatesoft.translator.engine.Transform;
import org.tmatesoft.translator.engine.Transport;
import org.tmatesoft.translator.engine.listener.ConversionListener;
import org.tmatesoft.translator.util.TranslatorException;

public class ConversionBuilder {

    private static final boolean DEBUG = true;

    private BuilderContext builder;

    private Filter filter;

    private Transport transport;

    private ConversionListener listener;

    private ConversionCallback callback;

    public ConversionBuilder(ConversionContext context) {
        builder = context.getBuilderContext();
    }

    public Filter getFilter() {
        if (filter == null) {
            return Filter.DEFAULT;
        }

        return filter;
    }

    public ConversionBuilder withFilter(Filter filter) {
        this.filter = filter;
        return this;
    }

    public Transport getTransport() {
        if (transport == null) {
            return Transport.DEFAULT;
        }

        return transport;
    }

    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    public ConversionListener getListener() {
        return listener;
    }

    public ConversionBuilder withListener(ConversionListener listener) {
        this.listener = listener;
        return this;
    }

    public ConversionCallback getCallback() {
        return callback;
    }

    public void setCallback(ConversionCallback callback) {
        this.callback = callback;
    }

    /**
     * Replaces the context with one derived from the current one, so the next call derives from
     * this result.
     */
    public ConversionBuilder withTransform(Transform transform) {
        builder = builder
                .derive().withTransform(transform);
        return this;
    }

    public void execute() throws TranslatorException {
        builder.setListener(getListener());
        builder.setCallback(getCallback());
        // The filter is wrapped in a FilterWrapper before it is handed over, so the Filter.DEFAULT
        // fallback is wrapped as well.
        builder.setFilter(new FilterWrapper(getFilter()));
        builder.setTransport(getTransport());

        if (DEBUG) {
            builder.printDebugInfo();
        }

        builder.getRunner().run(true, RunMode.DEFAULT, Transport.DEFAULT, getCallback());
    }
}
