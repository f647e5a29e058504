/*
 * Adapts a KeyEventHandler to KeyDispatchComponent, passing each superDispatchKeyEvent call to
 * dispatchKey and returning its result.
 */
package app.window;

import android.view.KeyEvent;

import app.view.KeyDispatchComponent;

public final class KeyEventDispatcherAdapter implements KeyDispatchComponent {
   public final KeyEventHandler delegate;

   public KeyEventDispatcherAdapter(KeyEventHandler delegate) {
      this.delegate = delegate;
   }

   @Override
   public final boolean superDispatchKeyEvent(KeyEvent event) {
      return this.delegate.dispatchKey(event);
   }
}
