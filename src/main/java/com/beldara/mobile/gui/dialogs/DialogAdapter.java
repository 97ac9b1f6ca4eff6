/*
 * Binds rows of strings to inflated dialog_item views and keeps one row selected, shown with the
 * active background. The cells of each row fill the item's TextViews after its first child. With
 * column widths given, each cell gets a fixed width and color formatting; without them, it is
 * rendered with tabs expanded. Selection starts at position 0. Binding the selected row or tapping
 * another row reports its position and first-field text through OnClickListener, and tapping the
 * selected row again fires OnDoubleClickListener.
 */
package com.beldara.mobile.gui.dialogs;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.beldara.mobile.R;
import com.beldara.mobile.gui.util.Utils;

import java.util.ArrayList;

public class DialogAdapter extends RecyclerView.Adapter<DialogAdapter.ViewHolder> {
    private final ArrayList<String[]> mRows;
    private final int[] mColumnWidths;

    /**
     * Background view of the selected row, switched to the inactive image when another row is
     * tapped.
     */
    private ImageView mCurrentSelectedView;
    /**
     * Starts at 0, so the first row is selected before any tap.
     */
    private int mCurrentSelectedPosition = 0;

    private OnClickListener mOnClickListener;
    private OnDoubleClickListener mOnDoubleClickListener;

    public interface OnClickListener {
        void onClick(int item, String value);
    }

    public interface OnDoubleClickListener {
        void onDoubleClick();
    }

    public DialogAdapter(ArrayList<String[]> rows, int[] columnWidths) {
        mRows = rows;
        mColumnWidths = columnWidths;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ArrayList<TextView> mFields;
        public ImageView mFieldBg;
        private final View mView;

        public ViewHolder(@NonNull View view) {
            super(view);
            mFields = new ArrayList<>();
            mView = view;
            mFieldBg = view.findViewById(R.id.sd_dialog_item_bg);
            ConstraintLayout mainLayout = view.findViewById(R.id.sd_dialog_item_main);
            // Starts at 1, skipping child 0; every later child is cast to TextView.
            for (int i = 1; i < mainLayout.getChildCount(); i++)
                mFields.add((TextView) mainLayout.getChildAt(i));
        }
        public View getView() { return mView; }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String[] data = mRows.get(position);

        for (int i = 0; i < holder.mFields.size(); i++) {
            TextView field = holder.mFields.get(i);

            // Field views beyond the row's cells are hidden; for example, three views with a
            // two-cell row hide the third.
            if (i >= data.length) {
                field.setText("");
                field.setVisibility(GONE);
            } else {
                // A non-null width array means a tab list; it is indexed by cell, so it must cover
                // data.length.
                if (mColumnWidths != null) {
                    field.setText(Utils.transformColors(data[i]));
                    field.setWidth(mColumnWidths[i]);
                } else {
                    field.setText(Utils.transformColorsWithTabs(data[i], field.getTextSize()));
                }
                field.setVisibility(VISIBLE);
            }
        }

        if (mCurrentSelectedPosition == position) {
            // default selected item handle
            mCurrentSelectedView = holder.mFieldBg;
            mCurrentSelectedView.setVisibility(VISIBLE);
            mCurrentSelectedView.setImageResource(R.drawable.dialog_item_active);
            // setOnClickListener must be called before rows are bound, and Dialog does so before
            // setAdapter.
            mOnClickListener.onClick(position, holder.mFields.get(0).getText().toString());
        } else {
            holder.mFieldBg.setVisibility(VISIBLE);
            holder.mFieldBg.setImageResource(R.drawable.dialog_item_inactive);
        }

        // The listener is reattached on every bind and reads getAdapterPosition when tapped,
        // because the holder may since have been rebound to another row.
        holder.getView().setOnClickListener(v -> {
            // A "double click" is simply a second tap on the already selected row; it does not
            // depend on timing.
            if (mCurrentSelectedPosition != holder.getAdapterPosition()) {
                mCurrentSelectedView.setImageResource(R.drawable.dialog_item_inactive);
                mCurrentSelectedPosition = holder.getAdapterPosition();
                mCurrentSelectedView = holder.mFieldBg;
                holder.mFieldBg.setVisibility(VISIBLE);
                holder.mFieldBg.setImageResource(R.drawable.dialog_item_active);
                mOnClickListener.onClick(holder.getAdapterPosition(), holder.mFields.get(0).getText().toString());
            } else {
                if (mOnDoubleClickListener != null)
                    mOnDoubleClickListener.onDoubleClick();
            }
        });
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public void setOnDoubleClickListener(OnDoubleClickListener onDoubleClickListener) {
        mOnDoubleClickListener = onDoubleClickListener;
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }
}
