/*
 * Builds editor chrome out of plain LinearLayouts: bar adds a top row, tabs adds a strip of tab
 * buttons with a collapse toggle, and groups adds a ribbon in which each Group shows its Tool
 * buttons in a row above its title. Each builder appends a new view tree to the parent it is given
 * and keeps no reference to it. Every button comes from button, which takes its sizes and shapes
 * from the MainActivity helpers and its fill from the accent fixed at construction.
 */
package com.alnonia.office;

import android.text.TextUtils;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

/**
 * The editors' shared chrome: the top bar, the tab strip, the ribbon of titled groups and the
 * buttons they are made of. Every part is rebuilt by its editor on each redraw.
 */
final class EditorChrome {
    /** One ribbon entry; a null action marks a placeholder that is drawn dimmed. */
    static final class Tool {
        final String label; final Runnable action;
        private Tool(String label, Runnable action) { this.label = label; this.action = action; }
    }
    /**
     * A titled run of tools; groups draws the tools left to right in array order, above the title.
     */
    static final class Group {
        final String title; final Tool[] tools;
        private Group(String title, Tool[] tools) { this.title = title; this.tools = tools; }
    }

    private final MainActivity activity;
    /**
     * Fill of the top bar and of active buttons, and the text color of group titles.
     */
    final int accent;

    EditorChrome(MainActivity activity, int accent) { this.activity = activity; this.accent = accent; }

    /**
     * Factories so an editor can declare a ribbon as nested calls; the varargs array is stored in
     * the Group as passed.
     */
    static Group group(String title, Tool... tools) { return new Group(title, tools); }
    static Tool tool(String label, Runnable action) { return new Tool(label, action); }
    /**
     * A placeholder tool: its null action makes button draw it disabled at 40% opacity, with no
     * click listener.
     */
    static Tool later(String label) { return new Tool(label, null); }

    /** A null action gives a dimmed button that does nothing. */
    TextView button(String text, boolean active, Runnable action) {
        // Active buttons get white text on the accent fill; inactive ones get dark text on white
        // with a light border.
        TextView button = activity.label(text, 13, active ? 0xffffffff : 0xff1d2a3d, active);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setPadding(activity.d(10), activity.d(7), activity.d(10), activity.d(7));
        button.setBackground(activity.surface(active ? accent : 0xffffffff, 6, active ? 0 : 0xffd5dbe5));
        // A null action both disables and dims the button, and no listener is attached, so the
        // placeholder stays inert.
        button.setEnabled(action != null);
        button.setAlpha(action == null ? .4f : 1f);
        if (action != null) button.setOnClickListener(view -> action.run());
        // Each button carries its own LinearLayout params with a 2 dp margin on every side, so
        // neighbouring buttons sit 4 dp apart.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(activity.d(2), activity.d(2), activity.d(2), activity.d(2));
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Row order: back, then the title block taking all remaining width through its weight, then
     * the action and share buttons; a null back, action or share still gives a button, only
     * dimmed.
     */
    void bar(LinearLayout parent, String title, String subtitle, Runnable back, String actionLabel, Runnable action, Runnable share) {
        LinearLayout bar = activity.row();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(accent);
        bar.setPadding(activity.d(4), activity.d(4), activity.d(4), activity.d(4));
        bar.addView(button("‹", false, back));
        LinearLayout names = activity.col();
        names.setPadding(activity.d(8), 0, activity.d(4), 0);
        TextView name = activity.label(title, 15, 0xffffffff, true);
        // Only the title is single-line with an end ellipsis, so a long title is cut off instead
        // of wrapping; the subtitle is left free.
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        names.addView(name);
        names.addView(activity.label(subtitle, 11, 0xffe6ecf5, false));
        activity.weighted(bar, names);
        bar.addView(button(actionLabel, false, action));
        bar.addView(button(UiLanguage.tr("Bagikan"), false, share));
        parent.addView(bar);
    }

    /**
     * selected marks the tab drawn active, and an index outside names marks none. A tap only
     * reports the index through onPick; the toggle shows ▾ while collapsed and ▴ otherwise.
     */
    void tabs(LinearLayout parent, String[] names, int selected, IntConsumer onPick, Runnable toggle, boolean collapsed) {
        LinearLayout strip = activity.row();
        strip.setBackgroundColor(0xfff3f5f9);
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tabs = activity.row();
        for (int i = 0; i < names.length; i++) {
            // Copied into an effectively final local so each lambda captures its own index rather
            // than the changing loop variable.
            int tab = i;
            tabs.addView(button(names[i], i == selected, () -> onPick.accept(tab)));
        }
        scroll.addView(tabs);
        // The scroll view takes the width left after the toggle, so the toggle stays at the right
        // edge while the tabs scroll.
        activity.weighted(strip, scroll);
        strip.addView(button(collapsed ? "▾" : "▴", false, toggle));
        parent.addView(strip);
    }

    void groups(LinearLayout parent, Group[] groups) {
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setBackgroundColor(0xfffafbfd);
        LinearLayout ribbon = activity.row();
        ribbon.setPadding(activity.d(4), activity.d(2), activity.d(4), activity.d(2));
        for (Group group : groups) {
            LinearLayout box = activity.col();
            box.setPadding(activity.d(4), 0, activity.d(6), 0);
            LinearLayout tools = activity.row();
            // Tools made with later come out dimmed and inert, since their action is null.
            for (Tool tool : group.tools) tools.addView(button(tool.label, false, tool.action));
            box.addView(tools);
            TextView title = activity.label(group.title, 10, accent, true);
            title.setGravity(Gravity.CENTER);
            box.addView(title);
            ribbon.addView(box);
        }
        scroll.addView(ribbon);
        parent.addView(scroll);
    }
}
