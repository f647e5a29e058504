/*
 * Serves two roles through two untyped fields, and the constructor decides which. Built with a
 * Context, it wraps WrappableMenuItems in cached MenuItemWrappers. Built with a WindowHost, it
 * registers and unregisters a DownloadCompleteReceiver on the host's context, using the filter a
 * subclass supplies. Subclasses provide createIntentFilter, getRequestCode and onReceive.
 */
package app.window;

import android.content.Context;
import android.content.IntentFilter;
import android.view.MenuItem;

import androidx.collection.k_2;

import app.menu.MenuItemWrapper;
import app.support.WrappableMenuItem;
import app.update.DownloadCompleteReceiver;

public abstract class WindowReceiverHost {
   /**
    * Holds the Context for menu wrapping, or the DownloadCompleteReceiver once one is registered.
    */
   public Object contextOrReceiver;
   /**
    * Holds the WindowHost for receiver work, or the lazily created k_2 cache for menu wrapping.
    */
   public Object hostOrItemCache;

   public WindowReceiverHost(Context context) {
      this.contextOrReceiver = context;
   }

   public WindowReceiverHost(WindowHost host) {
      this.hostOrItemCache = host;
   }

   /**
    * An IllegalArgumentException from unregistering is swallowed. The field is cleared either way,
    * so the next register builds a new receiver.
    */
   public void unregisterReceiver() {
      DownloadCompleteReceiver receiver = (DownloadCompleteReceiver)this.contextOrReceiver;
      if (receiver != null) {
         try {
            ((WindowHost)this.hostOrItemCache).context.unregisterReceiver(receiver);
         } catch (IllegalArgumentException ignored) {
         }

         this.contextOrReceiver = null;
      }
   }

   /**
    * Each WrappableMenuItem maps to one wrapper, so repeated calls return the same
    * MenuItemWrapper. Other items are returned unchanged.
    */
   public MenuItem wrapMenuItem(MenuItem item) {
      if (item instanceof WrappableMenuItem) {
         WrappableMenuItem supportItem = (WrappableMenuItem)item;
         if ((k_2)this.hostOrItemCache == null) {
            this.hostOrItemCache = new k_2(0);
         }

         MenuItem cached = (MenuItem)((k_2)this.hostOrItemCache).get(supportItem);
         MenuItem result = cached;
         if (cached == null) {
            MenuItemWrapper wrapper = new MenuItemWrapper((Context)this.contextOrReceiver, supportItem);
            ((k_2)this.hostOrItemCache).put(supportItem, wrapper);
            result = wrapper;
         }

         return result;
      } else {
         return item;
      }
   }

   public abstract IntentFilter createIntentFilter();

   public abstract int getRequestCode();

   public abstract void onReceive();

   /**
    * Unregistering first keeps the receiver from being registered twice. A filter with no actions
    * leaves nothing registered.
    */
   public void registerReceiver() {
      this.unregisterReceiver();
      IntentFilter filter = this.createIntentFilter();
      if (filter.countActions() != 0) {
         if ((DownloadCompleteReceiver)this.contextOrReceiver == null) {
            this.contextOrReceiver = new DownloadCompleteReceiver(this, 1);
         }

         ((WindowHost)this.hostOrItemCache).context.registerReceiver((DownloadCompleteReceiver)this.contextOrReceiver, filter);
      }
   }
}
