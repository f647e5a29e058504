/*
 * Routes key events to its WindowHost first, closes the host's panel 0 on touches that land
 * outside its bounds, and loads background resources through BlurHelper.
 */
package app.window;

import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.ContentFrameLayout;

import app.resources.BlurHelper;
import app.theme.ThemedContext;

public final class DecorContentFrame extends ContentFrameLayout {
   public final WindowHost host;

   public DecorContentFrame(WindowHost host, ThemedContext themedContext) {
      super(themedContext, null);
      this.host = host;
   }

   @Override
   public final boolean dispatchKeyEvent(KeyEvent event) {
      // The superclass sees the key only when the host does not consume it.
      return this.host.handleKeyEvent(event) || super.dispatchKeyEvent(event);
   }

   @Override
   public final boolean onInterceptTouchEvent(MotionEvent event) {
      // Only down events are checked, with coordinates relative to this view. A down more than 5
      // pixels past any edge is consumed, so children never see it.
      if (event.getAction() == 0) {
         int x = (int)event.getX();
         int y = (int)event.getY();
         // a touch outside the frame closes the panel
         if (x < -5 || y < -5 || x > this.getWidth() + 5 || y > this.getHeight() + 5) {
            this.host.closePanel(this.host.getPanelState(0), true);
            return true;
         }
      }

      return super.onInterceptTouchEvent(event);
   }

   @Override
   public final void setBackgroundResource(int resId) {
      // Background resources are routed through BlurHelper.getDrawable instead of the default
      // lookup.
      this.setBackgroundDrawable(BlurHelper.getDrawable(this.getContext(), resId));
   }
}
