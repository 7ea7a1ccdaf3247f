// Stand-in for the Android Support Library class of the same name (the support library is not
// served by any reachable registry): it shows a platform android.widget.PopupMenu.
package android.support.v7.widget;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public class PopupMenu {
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public interface OnDismissListener {
        void onDismiss(PopupMenu menu);
    }

    private final android.widget.PopupMenu mPopup;

    public PopupMenu(Context context, View anchor) {
        mPopup = new android.widget.PopupMenu(context, anchor);
    }

    public PopupMenu(Context context, View anchor, int gravity) {
        mPopup = new android.widget.PopupMenu(context, anchor, gravity);
    }

    public Menu getMenu() {
        return mPopup.getMenu();
    }

    public MenuInflater getMenuInflater() {
        return mPopup.getMenuInflater();
    }

    public void inflate(int menuRes) {
        mPopup.inflate(menuRes);
    }

    public void show() {
        mPopup.show();
    }

    public void dismiss() {
        mPopup.dismiss();
    }

    public void setOnMenuItemClickListener(final OnMenuItemClickListener listener) {
        if (listener == null) {
            mPopup.setOnMenuItemClickListener(null);
            return;
        }
        mPopup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return listener.onMenuItemClick(item);
            }
        });
    }

    public void setOnDismissListener(final OnDismissListener listener) {
        if (listener == null) {
            mPopup.setOnDismissListener(null);
            return;
        }
        mPopup.setOnDismissListener(new android.widget.PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(android.widget.PopupMenu menu) {
                listener.onDismiss(PopupMenu.this);
            }
        });
    }
}
