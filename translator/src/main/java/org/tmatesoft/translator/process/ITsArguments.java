package org.tmatesoft.translator.process;

import org.jetbrains.annotations.Nullable;

/**
 * Абстракция аргументов некоторой команды.
 */
public interface ITsArguments {

    /**
	 * Возвращает имя команды, для которой выбраны аргументы.
	 *
	 * @return имя команды.
	 */
	@Nullable
    String getCommandName();

}
