/*
 * Adapts a Dialog to KeyEventDispatcher.Component, passing each superDispatchKeyEvent call to
 * the dialog's window and returning its result.
 */
package app.window;

import android.view.KeyEvent;

import android.app.Dialog;

import androidx.core.view.KeyEventDispatcher;

public final class KeyEventDispatcherAdapter implements KeyEventDispatcher.Component {
   public final Dialog delegate;

   public KeyEventDispatcherAdapter(Dialog delegate) {
      this.delegate = delegate;
   }

   @Override
   public final boolean superDispatchKeyEvent(KeyEvent event) {
      return this.delegate.getWindow().superDispatchKeyEvent(event);
   }
}
