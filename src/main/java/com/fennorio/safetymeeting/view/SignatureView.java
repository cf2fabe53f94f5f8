/*
 * Keeps an off-screen bitmap and canvas that hold the loaded signature and every finished stroke,
 * plus a path for the stroke in progress. Touches build the path as curves, and on lift it is
 * drawn into the bitmap and reset. onDraw paints the bitmap and then the live path. The bitmap is
 * made lazily by setBitmap, getBitmap or a size change, and onSizeChanged redraws the old contents
 * scaled into the new size.
 */
package com.fennorio.safetymeeting.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pad that takes initials drawn with a finger, over a signature loaded from the server.
 */
public class SignatureView extends View
{
   private Paint     m_paint = new Paint();
   private Path      m_path = new Path();
   /**
    * Null until newCanvas runs from setBitmap, getBitmap or onSizeChanged. m_canvas draws into
    * this bitmap, so the two are always set together.
    */
   private Bitmap    m_bitmap = null;
   private Canvas    m_canvas = null;
   private boolean   m_hasTouched = false;
   /**
    * The last touch point, used as the control point of the next curve segment.
    */
   private float     m_x;
   private float     m_y;

   public SignatureView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   /**
    * Strokes are drawn with the paint of the screen that holds the pad.
    */
   public void assignParentPaint(Paint paint)
   {
      m_paint = paint;
   }

   public boolean getHasTouched()
   {
      return m_hasTouched;
   }

   public void setHasTouched(boolean hasTouched)
   {
      m_hasTouched = hasTouched;
   }

   /**
    * Shows a stored signature, scaled to the pad. A null bitmap (a failed read) is ignored.
    */
   public void setBitmap(Bitmap bitmap)
   {
      if(bitmap == null)
         return;

      // Before layout, the canvas takes the stored bitmap's own size. After layout, the stored
      // image is stretched to fill the current bitmap.
      if(m_canvas == null)
         newCanvas(bitmap.getWidth(), bitmap.getHeight());
      m_canvas.drawBitmap(bitmap, null, new Rect(0, 0, m_bitmap.getWidth(), m_bitmap.getHeight()), null);
      invalidate();
   }

   /**
    * The loaded signature with the strokes drawn on it. Never null, even before the pad is laid out.
    */
   public Bitmap getBitmap()
   {
      // Before layout, getWidth and getHeight are 0, and Bitmap.createBitmap rejects a zero size,
      // so each is raised to at least 1.
      if(m_bitmap == null)
         newCanvas(Math.max(getWidth(), 1), Math.max(getHeight(), 1));
      return m_bitmap;
   }

   public void clearDrawing()
   {
      m_path.reset();
      // Painting the canvas white erases the loaded signature along with the strokes.
      if(m_canvas != null)
         m_canvas.drawColor(Color.WHITE);
      invalidate();
   }

   private void newCanvas(int width, int height)
   {
      m_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      m_canvas = new Canvas(m_bitmap);
      m_canvas.drawColor(Color.WHITE);
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh)
   {
      super.onSizeChanged(w, h, oldw, oldh);
      Bitmap old = m_bitmap;
      // The previous bitmap is scaled into the new one, so a resize keeps the drawing. On the
      // first size change old is null and setBitmap ignores it.
      newCanvas(w, h);
      setBitmap(old);
   }

   @Override
   protected void onDraw(Canvas canvas)
   {
      if(m_bitmap != null)
         canvas.drawBitmap(m_bitmap, 0, 0, null);
      canvas.drawPath(m_path, m_paint);
   }

   @Override
   public boolean onTouchEvent(MotionEvent event)
   {
      // a read-only pad takes no strokes
      if(!isEnabled())
         return false;

      float x = event.getX();
      float y = event.getY();
      switch(event.getAction())
      {
         case MotionEvent.ACTION_DOWN:
            m_path.reset();
            m_path.moveTo(x, y);
            m_hasTouched = true;
            break;
         case MotionEvent.ACTION_MOVE:
            // Each move curves toward the midpoint of the last and current points, with the last
            // point as control, which smooths the stroke.
            m_path.quadTo(m_x, m_y, (x + m_x) / 2, (y + m_y) / 2);
            break;
         case MotionEvent.ACTION_UP:
            m_path.lineTo(x, y);
            // Makes sure the bitmap and canvas exist before the finished stroke is committed to
            // them.
            getBitmap();
            m_canvas.drawPath(m_path, m_paint);
            m_path.reset();
            break;
         // Other actions, such as cancel, are not consumed, and they leave m_x and m_y unchanged.
         default:
            return false;
      }
      m_x = x;
      m_y = y;
      invalidate();
      return true;
   }
}
