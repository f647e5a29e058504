/*
 * Serves two roles through two untyped fields, and the constructor decides which. Built with a
 * Context, it wraps SupportMenuItems in cached MenuItemWrapperICS. Built with an AppCompatDelegate, it
 * registers and unregisters a DownloadCompleteReceiver on the host's context, using the filter a
 * subclass supplies. Subclasses provide createIntentFilter, getRequestCode and onReceive.
 */
package app.window;

import android.content.Context;
import android.content.IntentFilter;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.collection.SimpleArrayMap;
import androidx.core.internal.view.SupportMenuItem;

import app.update.DownloadCompleteReceiver;

public abstract class WindowReceiverHost {
   /**
    * Holds the Context for menu wrapping, or the DownloadCompleteReceiver once one is registered.
    */
   public Object contextOrReceiver;
   /**
    * Holds the AppCompatDelegate for receiver work, or the lazily created cache for menu wrapping.
    */
   public Object hostOrItemCache;

   public WindowReceiverHost(Context context) {
      this.contextOrReceiver = context;
   }

   public WindowReceiverHost(AppCompatDelegate host) {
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
            ((AppCompatDelegate)this.hostOrItemCache).getContextForDelegate().unregisterReceiver(receiver);
         } catch (IllegalArgumentException ignored) {
         }

         this.contextOrReceiver = null;
      }
   }

   /**
    * Each SupportMenuItem maps to one wrapper, so repeated calls return the same
    * MenuItemWrapperICS. Other items are returned unchanged.
    */
   public MenuItem wrapMenuItem(MenuItem item) {
      if (item instanceof SupportMenuItem) {
         SupportMenuItem supportItem = (SupportMenuItem)item;
         if ((SimpleArrayMap)this.hostOrItemCache == null) {
            this.hostOrItemCache = new SimpleArrayMap(0);
         }

         MenuItem cached = (MenuItem)((SimpleArrayMap)this.hostOrItemCache).get(supportItem);
         MenuItem result = cached;
         if (cached == null) {
            MenuItemWrapperICS wrapper = new MenuItemWrapperICS((Context)this.contextOrReceiver, supportItem);
            ((SimpleArrayMap)this.hostOrItemCache).put(supportItem, wrapper);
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

         ((AppCompatDelegate)this.hostOrItemCache).getContextForDelegate().registerReceiver((DownloadCompleteReceiver)this.contextOrReceiver, filter);
      }
   }
}
