package org.tmatesoft.translator.process;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TsException;

/**
 * Cmd is bound to TsAbstractCommand over the same Env and Args, so the result of parseArguments
 * can go straight to createCommand. parseArguments must return non-null and report bad input with
 * TsException.
 */
public interface ITsCommandFactory<Args extends ITsArguments, Env extends ITsCommandEnvironment, Cmd extends TsAbstractCommand<Env, Args>> {

    /**
     * Описание команды
     */
    @NotNull
    public TsCommandDescription getDescription();

    /**
     * Проверка соответствия имени команды.
     *
     * @param commandName имя команды.
     *
     * @return true - имя команды поддерживается, false - иначе.
     */
    public boolean supportsCommandName(@Nullable String commandName);

    /**
     * Парсинг аргументов командной строки.
     *
     * @param commandLine командная строка
     *
     * @return аргументы командной строки.
     *
     * @throws TsException парсинг аргументов завершился некорректно.
     */
    @NotNull
    public Args parseArguments(@NotNull ITsCommandLine commandLine)
            throws TsException;

    /**
     * Создание команды по аргументам командной строки
     *
     * @param environment окружение
     * @param arguments   аргументы командной строки
     *
     * @return команда.
     *
     * @throws  TsException создание команды завершилось неудачно.
     */
    @NotNull
    public Cmd createCommand(@NotNull Env environment, @NotNull Args arguments)
            throws TsException;

}
