package com.fennorio.safetymeeting.util;

/**
 * Общий callback для асинхронных операций
 *
 */
public interface CallbackFunction
{
    /**
     * Операция получения результата
     *
     * @param result    Результат операции
     * @param name      Информационное сообщение
     */
    void fn( int result, String name );
}
