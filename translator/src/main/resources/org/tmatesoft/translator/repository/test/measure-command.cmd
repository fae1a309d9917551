@echo off
rem Runs the hook given as the second argument as many times as the first argument says.
for /L %%i in (1,1,%1) do call %2 || exit /b 1
