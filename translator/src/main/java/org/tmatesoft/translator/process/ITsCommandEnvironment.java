package org.tmatesoft.translator.process;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.TsPlatform;

/**
 * Абстракция окружения для выполнения некоторой команды.
 */
public interface ITsCommandEnvironment {

	/**
	 * Возвращает платформу.
	 *
	 * @return платформа.
	 */
	@NotNull
	public TsPlatform getPlatform();

	/**
	 * Возвращает консоль.
	 *
	 * @return консоль.
	 */
	@NotNull
	public TsConsole getConsole();

	/**
	 * Регистрирует хук обработки внешнего сигнала завершения.
	 */
	public void registerCancelHook();

	/**
	 * Снимает блокировку хука обработки внешнего сигнала завершения.
	 */
	public void unblockCancelHook();

}
