package com.fennorio.safetymeeting.util;

import android.graphics.Bitmap;

/**
 * Общий callback для операций, которые возвращают битмап
 *
 */
public interface CallbackBitmapFunction
{
    /**
     * Получить битмап
     *
     * @param result Битмап
     */
    void fn( Bitmap result );
}
