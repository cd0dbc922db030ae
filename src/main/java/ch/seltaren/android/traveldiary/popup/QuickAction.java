/*
 * Builds the popup's content up front. The constructor puts a LinearLayout track into a focusable
 * PopupWindow, each addActionItem appends one TextView row and records its position, and show
 * drops the window below the anchor. The listener is read at click time, so setting it after items
 * are added still takes effect.
 */
package ch.seltaren.android.traveldiary.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup window next to an anchor view that lists action items, each with its icon and title.
 * A click on an item calls the listener with the item's position and action id, then closes the
 * popup.
 */
public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private Context context;
    private PopupWindow window;
    private LinearLayout track;
    private List<ActionItem> actionItems = new ArrayList<ActionItem>();
    private OnActionItemClickListener listener;
    /**
     * A tag chosen by the caller, which the popup only stores and hands back.
     */
    private Integer elementId;

    /**
     * @param orientation LinearLayout.VERTICAL or LinearLayout.HORIZONTAL.
     */
    public QuickAction(Context context, int orientation) {
        this.context = context;
        track = new LinearLayout(context);
        track.setOrientation(orientation);
        track.setBackgroundColor(0xFFFFFFFF);
        // The last argument makes the popup focusable. Together with outside touches and a
        // background drawable, a touch outside the popup dismisses it.
        window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(0xFF444444));
        window.setOutsideTouchable(true);
    }

    public void addActionItem(ActionItem action) {
        // The index the item will have in actionItems, taken before the add. The third item added
        // gets pos 2, which is what getActionItem(2) returns.
        final int pos = actionItems.size();
        final int actionId = action.getActionId();
        actionItems.add(action);

        TextView item = new TextView(context);
        item.setText(action.getTitle());
        item.setTextColor(0xFF000000);
        item.setTextSize(18);
        // Padding is in raw pixels while text size 18 is in sp, so the spacing does not scale with
        // the user's font setting the way the text does.
        item.setPadding(24, 16, 24, 16);
        item.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(), null, null, null);
        item.setCompoundDrawablePadding(16);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(QuickAction.this, pos, actionId);
                }
                // Dismisses the popup even when no listener is set.
                window.dismiss();
            }
        });
        track.addView(item);
    }

    public ActionItem getActionItem(int pos) {
        return actionItems.get(pos);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void setElementId(Integer elementId) {
        this.elementId = elementId;
    }

    public Integer getElementId() {
        return elementId;
    }

    public void show(View anchor) {
        window.showAsDropDown(anchor);
    }
}
