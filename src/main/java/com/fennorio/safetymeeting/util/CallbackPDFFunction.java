package com.fennorio.safetymeeting.util;

/**
 * Общий callback для операций, которые возвращают документ в виде буфера с байтами
 *
 */
public interface CallbackPDFFunction
{
    /**
     * Получить buffer с данными документа
     *
     * @param pdf_buff  Байтовый буфер
     */
    void fn( byte[] pdf_buff );
}
