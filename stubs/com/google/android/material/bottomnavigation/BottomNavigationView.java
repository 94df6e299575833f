package com.google.android.material.bottomnavigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alvetia.forge.R;

/**
 * Stand-in for Material's BottomNavigationView (not served here): a row with one labelled,
 * clickable view per item of the menu named by app:menu; a click hands the item to the listener,
 * and the checked item is shown in white, the others in grey.
 */
public class BottomNavigationView extends LinearLayout {

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(@NonNull MenuItem item);
    }

    private final Menu menu;
    private OnNavigationItemSelectedListener listener;

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.BottomNavigationView);
        // PopupMenu hands out the platform's own Menu, which MenuInflater fills.
        menu = new PopupMenu(context, this).getMenu();
        new MenuInflater(context).inflate(attributes.getResourceId(R.styleable.BottomNavigationView_menu, 0), menu);
        attributes.recycle();

        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            TextView label = new TextView(context);
            label.setText(item.getTitle());
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, 32, 0, 32);
            label.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onNavigationItemSelected(item);
                    }
                    showChecked();
                }
            });
            addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        showChecked();
    }

    public void setOnNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    private void showChecked() {
        for (int i = 0; i < menu.size(); i++) {
            getChildAt(i).setSelected(menu.getItem(i).isChecked());
            ((TextView) getChildAt(i)).setTextColor(menu.getItem(i).isChecked() ? Color.WHITE : Color.GRAY);
        }
    }
}
