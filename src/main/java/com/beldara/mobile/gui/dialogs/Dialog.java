/*
 * Drives one on-screen dialog panel made of views looked up in the activity's layout, filled by
 * show and answered back to native code through sendResponse. show clears the previous state and
 * picks the visible sub-layouts (message text, input box, list) from the style number. For list
 * styles it parses the content with loadTabList and sizes the columns with measureListRows or
 * measureColumns, then hands the rows to a DialogAdapter. The adapter's click callback stores the
 * chosen row index and first-field text, and sendDialogResponse sends them with the dialog id when
 * a button is pressed or a row is tapped twice.
 */
package com.beldara.mobile.gui.dialogs;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.Activity;
import android.text.InputType;
import android.text.Layout;
import android.text.TextPaint;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beldara.mobile.R;
import com.beldara.mobile.gui.util.Utils;
import com.nvidia.devtech.NvEventQueueActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

public class Dialog {
    /**
     * Static, so every instance shares it; show sets it on the UI thread, while hide and
     * sendDialogResponse clear it straight away on the calling thread.
     */
    public static boolean isopen = false;
    public static boolean IsOpen() {return isopen;}

    /**
     * -1 means no dialog is loaded; clearDialogData restores these at the start of every show.
     */
    private int mCurrentDialogId = -1, mCurrentDialogTypeId = -1;
    /**
     * Columns kept per row: 1 for plain lists, and never more than the number of header views for
     * tab lists.
     */
    private int mColumnCount = 1;
    private String mCurrentInputText = "";
    private int mCurrentListItem = -1;

    /**
     * In show, any style number other than 0, 1 or 3 takes the list branch, so 2, 4 and 5 all
     * build a list.
     */
    static final int DIALOG_STYLE_MSGBOX = 0;
    static final int DIALOG_STYLE_INPUT = 1;
    static final int DIALOG_STYLE_LIST = 2;
    static final int DIALOG_STYLE_PASSWORD = 3;
    static final int DIALOG_STYLE_TABLIST = 4;
    static final int DIALOG_STYLE_TABLIST_HEADER = 5;
    /**
     * The left button is the positive view and sends 1; a repeated tap on the selected list row
     * sends 1 as well.
     */
    static final int DIALOG_RIGHT_BTN_ID = 0;
    static final int DIALOG_LEFT_BTN_ID = 1;
    static final int DIALOG_ID_SPECIAL_VOICE = 7277;

    private final ConstraintLayout mMainLayout;
    private final TextView mCaption;
    private final TextView mContent;
    private final ConstraintLayout mLeftBtn;
    private final ConstraintLayout mRightBtn;
    private final ConstraintLayout mInputLayout;
    private final View mListLayout;
    private final ScrollView mMsgBoxLayout;
    private final EditText mInput;

    private final RecyclerView mCustomRecyclerView;
    private ArrayList<String[]> mRowsList;
    private final ArrayList<TextView> mHeadersList;

    native void init();

    private Activity activity;

    /**
     * Every id looked up here must exist in the activity's current layout, and the panel starts
     * hidden.
     */
    public Dialog(Activity activity) {
        this.activity = activity;
        mMainLayout = this.activity.findViewById(R.id.sd_dialog_main);
        mCaption = this.activity.findViewById(R.id.sd_dialog_caption);
        mContent = this.activity.findViewById(R.id.sd_dialog_text);
        mLeftBtn = this.activity.findViewById(R.id.sd_button_positive);
        mRightBtn = this.activity.findViewById(R.id.sd_button_negative);
        mInputLayout = this.activity.findViewById(R.id.sd_dialog_input_layout);
        mListLayout = this.activity.findViewById(R.id.sd_dialog_list_layout);
        mMsgBoxLayout = this.activity.findViewById(R.id.sd_dialog_text_layout);
        mInput = this.activity.findViewById(R.id.sd_dialog_input);
        mCustomRecyclerView = this.activity.findViewById(R.id.sd_dialog_list_recycler);

        mLeftBtn.setOnClickListener(v -> sendDialogResponse(DIALOG_LEFT_BTN_ID));
        mRightBtn.setOnClickListener(v -> sendDialogResponse(DIALOG_RIGHT_BTN_ID));

        mRowsList = new ArrayList<>();
        mHeadersList = new ArrayList<>();

        ConstraintLayout headerRow = this.activity.findViewById(R.id.sd_dialog_tablist_row);
        // Each child of the header row is cast to TextView, and their count caps the tab-list
        // column count.
        for (int i = 0; i < headerRow.getChildCount(); i++)
            mHeadersList.add((TextView) headerRow.getChildAt(i));

        Utils.HideLayout(mMainLayout, false);

        // init native Dialog components
        init();
    }

    /**
     * Runs on the UI thread. content is the body or the list rows. A body shorter than 2 characters
     * hides the dialog unless the id is DIALOG_ID_SPECIAL_VOICE.
     */
    public void show(final int nDialogId, final int nDialogType, final String caption, final String content, final String leftButtonText,
                     final String rightButtonText) {
        activity.runOnUiThread(() -> {
            // Resets the ids to -1, so they must be set again below before loadTabList, which
            // reads mCurrentDialogTypeId.
            clearDialogData();
            // For example, content "" or "x" hides the panel and leaves isopen unchanged, except
            // for the special voice id.
            if (content.length() < 2 && nDialogId != DIALOG_ID_SPECIAL_VOICE) {
                mMainLayout.setVisibility(GONE);
                return;
            }
            isopen = true;

            // Only input and password styles set the input type; the other styles keep whatever
            // type was set last.
            switch(nDialogType){
                case DIALOG_STYLE_INPUT:
                    mInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
                case DIALOG_STYLE_PASSWORD:
                    mInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;
            }

            mCurrentDialogId = nDialogId;
            mCurrentDialogTypeId = nDialogType;

            // hide inactive components first
            if (nDialogType == DIALOG_STYLE_MSGBOX) {
                mInputLayout.setVisibility(GONE);
                mListLayout.setVisibility(GONE);
                mMsgBoxLayout.setVisibility(VISIBLE);
            } else if (nDialogType == DIALOG_STYLE_INPUT || nDialogType == DIALOG_STYLE_PASSWORD) {
                mInputLayout.setVisibility(VISIBLE);
                mMsgBoxLayout.setVisibility(VISIBLE);
                mListLayout.setVisibility(GONE);

                // Input dialogs show the typed text, while the password style masks it.
                TransformationMethod transformationMethod = HideReturnsTransformationMethod.getInstance();
                if (nDialogType == DIALOG_STYLE_PASSWORD)
                    transformationMethod = PasswordTransformationMethod.getInstance();
                mInput.setTransformationMethod(transformationMethod);
            } else {
                mInputLayout.setVisibility(GONE);
                mMsgBoxLayout.setVisibility(GONE);
                mListLayout.setVisibility(VISIBLE);

                // initialise list dialog ui objects
                loadTabList(content);

                // The first header view's paint measures the rows, so at least one header view
                // must exist.
                TextPaint listRowPaint = mHeadersList.get(0).getPaint();
                int listWidth = activity.getResources().getDimensionPixelSize(R.dimen._3sdp);
                int tableRowPadding = activity.getResources().getDimensionPixelSize(R.dimen._15sdp);

                int defaultDialogMinWidth = activity.getResources().getDimensionPixelSize(R.dimen._140sdp);
                float captionWidth = mCaption.getPaint().measureText(Utils.transformColors(caption).toString());
                // For example, a minimum width of 420 px and a caption measuring 500 px give
                // dialogMinWidth 500.
                int dialogMinWidth = Math.max(defaultDialogMinWidth, (int) Math.ceil(captionWidth));
                int[] fieldWidthList = null;

                // A plain list is as wide as its widest row plus padding, and fieldWidthList stays
                // null, which makes the adapter render tab-aware text. Tab lists instead sum the
                // column widths and also apply them to the header views.
                if (nDialogType == DIALOG_STYLE_LIST) {
                    listWidth += (measureListRows(listRowPaint) + tableRowPadding);
                } else {
                    // The target width excludes the starting margin, so the margin plus the
                    // columns reach at least dialogMinWidth.
                    fieldWidthList = measureColumns(listRowPaint, tableRowPadding, dialogMinWidth - listWidth);
                    for (int i = 0; i < fieldWidthList.length; i++) {
                        mHeadersList.get(i).setWidth(fieldWidthList[i]);
                        listWidth += fieldWidthList[i];
                    }
                }

                // update minimum width of a recycler view
                mCustomRecyclerView.setMinimumWidth(
                        Math.max(
                                mCustomRecyclerView.getMinimumWidth(),
                                Math.max(listWidth, dialogMinWidth)
                        )
                );

                DialogAdapter adapter = new DialogAdapter(mRowsList, fieldWidthList);
                // Also fires when the adapter binds its preselected first row, so a list dialog
                // reports row 0 without any tap.
                adapter.setOnClickListener((item, value) -> {
                    mCurrentListItem = item;
                    mCurrentInputText = value;
                });

                adapter.setOnDoubleClickListener(() -> sendDialogResponse(DIALOG_LEFT_BTN_ID));

                mCustomRecyclerView.setLayoutManager(new LinearLayoutManager(NvEventQueueActivity.getInstance()));
                mCustomRecyclerView.setAdapter(adapter);
            }

            mCaption.setText(Utils.transformColors(caption));
            // The body text is set for every style, even when its layout is hidden.
            mContent.setText(Utils.transformColorsWithTabs(content, mContent.getTextSize()));

            // fling(0) halts any running fling and scrollTo resets the position at once; the
            // posted scrollTo repeats the reset after the new text has been laid out.
            mMsgBoxLayout.fling(0);
            mMsgBoxLayout.scrollTo(0, 0);
            mMsgBoxLayout.post(() -> mMsgBoxLayout.scrollTo(0, 0));
            mCustomRecyclerView.stopScroll();
            mCustomRecyclerView.scrollToPosition(0);

            ((TextView) mLeftBtn.getChildAt(0)).setText(Utils.transformColors(leftButtonText));
            ((TextView) mRightBtn.getChildAt(0)).setText(Utils.transformColors(rightButtonText));

            // An empty right label hides that button; the left button is always shown.
            if (rightButtonText.equals("")) {
                mRightBtn.setVisibility(GONE);
            } else {
                mRightBtn.setVisibility(VISIBLE);
            }

            Utils.ShowLayout(mMainLayout, false);
        });
    }

    /**
     * isopen is cleared at once on the caller's thread, but the panel is hidden later on the UI
     * thread.
     */
    public void hide() {
        isopen = false;
        activity.runOnUiThread(() -> Utils.HideLayout(mMainLayout, false));
    }

    // function connector to the native
    native int sendResponse(int btnid, int dialogid, int listitem, byte[] inputtext);

    // sending the dialog response to the native
    public void sendDialogResponse(int btnid) {
        isopen = false;
        // Input styles send the typed text and message boxes send an empty string. List styles
        // keep the value stored by the adapter's click callback.
        if (mCurrentDialogTypeId == DIALOG_STYLE_INPUT || mCurrentDialogTypeId == DIALOG_STYLE_PASSWORD) {
            mCurrentInputText = mInput.getText().toString();
        } else if (mCurrentDialogTypeId == DIALOG_STYLE_MSGBOX) {
            mCurrentInputText = "";
        }

        try {
            // The text is sent as windows-1251 bytes, so characters outside that charset are
            // replaced. The panel hides only when native returns 1; otherwise it stays shown
            // although isopen is already false.
            if (sendResponse(btnid, mCurrentDialogId, mCurrentListItem, mCurrentInputText.getBytes("windows-1251"))
                    == 1)
                Utils.HideLayout(mMainLayout, false);
        } catch (UnsupportedEncodingException e) {
            // If the charset is missing, nothing is sent and the panel stays as it is.
            e.printStackTrace();
        }
    }

    // load tab list rows data
    private void loadTabList(String data) {
        // split drops trailing empty strings, but rows[0] always exists, even for empty data.
        String[] rows = data.split("\n");
        boolean isTabList = (mCurrentDialogTypeId == DIALOG_STYLE_TABLIST || mCurrentDialogTypeId == DIALOG_STYLE_TABLIST_HEADER);
        // For example, a first row "a\tb\tc" with two header views gives 2 columns.
        mColumnCount = isTabList ? Math.min(splitColumns(rows[0]).length, mHeadersList.size()) : 1;

        for (int i = 0; i < rows.length; i++) {
            // In the header style only the first row becomes headers. Other empty rows are
            // skipped, and longer rows are cut to mColumnCount cells; shorter rows stay as they
            // are.
            if (mCurrentDialogTypeId == DIALOG_STYLE_TABLIST_HEADER && i == 0) { // list header
                String[] headers = splitColumns(rows[i]);
                for (int h = 0; h < mColumnCount; h++) {
                    mHeadersList.get(h).setText(Utils.transformColors(headers[h]));
                    mHeadersList.get(h).setVisibility(VISIBLE);
                }
            } else if (!rows[i].isEmpty()) { // list items
                String[] row = isTabList ? splitColumns(rows[i]) : new String[] {rows[i]};
                mRowsList.add(row.length > mColumnCount ? Arrays.copyOf(row, mColumnCount) : row);
            }
        }
    }

    // splits on tab runs; always yields at least one column, even for empty text
    private static String[] splitColumns(String text) {
        ArrayList<String> columns = new ArrayList<>();
        int pos = 0;
        while (true) {
            while (pos < text.length() && text.charAt(pos) == '\t') pos++;

            int start = pos;
            while (pos < text.length() && text.charAt(pos) != '\t') pos++;
            columns.add(text.substring(start, pos));
            if (pos >= text.length())
                return columns.toArray(new String[0]);
        }
    }

    /**
     * Measures only the first cell of each row, with colors and tabs expanded, and rounds the
     * widest result up.
     */
    private int measureListRows(TextPaint paint) {
        float maxWidth = 0;
        for (String[] row : mRowsList) {
            float measuredWidth = Layout.getDesiredWidth(Utils.transformColorsWithTabs(row[0], paint.getTextSize()), paint);
            maxWidth = Math.max(maxWidth, measuredWidth);
        }
        return (int) Math.ceil(maxWidth);
    }

    /**
     * Column widths start from the header texts, grow to the widest cell and then gain padding. If
     * there is more than one column and the total is below dialogWidth, the gap is shared among
     * every column but the last. For example, 100, 80 and 60 (total 240) with a target of 300
     * become 130, 110 and 60; the integer-division remainder is dropped.
     */
    private int[] measureColumns(TextPaint paint, int tableRowPadding, int dialogWidth) {
        int[] fieldWidthList = new int[mColumnCount];
        for (int w = 0; w < mColumnCount; w++) {
            fieldWidthList[w] = (int) Math.ceil(paint.measureText(mHeadersList.get(w).getText().toString()));
        }
        for (String[] row : mRowsList) {
            for (int i = 0; i < row.length; i++) {
                float measuredWidth = paint.measureText(Utils.transformColors(row[i]).toString());
                fieldWidthList[i] = Math.max(fieldWidthList[i], (int) Math.ceil(measuredWidth));
            }
        }
        int tableWidth = 0;
        for (int w = 0; w < mColumnCount; w++) {
            fieldWidthList[w] += tableRowPadding;
            tableWidth += fieldWidthList[w];
        }
        if (mColumnCount > 1 && tableWidth < dialogWidth) {
            int extraWidth = (dialogWidth - tableWidth) / (mColumnCount - 1);
            for (int j = 0; j < mColumnCount - 1; j++)
                fieldWidthList[j] += extraWidth;
        }
        return fieldWidthList;
    }

    private void clearDialogData() {
        // Resets the minimum width to 300 px so that the next show measures its list from a fresh
        // base.
        mCustomRecyclerView.setMinimumWidth(300);
        mInput.setText("");
        mCurrentDialogId = -1;
        mCurrentDialogTypeId = -1;
        mCurrentListItem = -1;
        mCurrentInputText = "";
        mRowsList.clear();
        mCustomRecyclerView.setAdapter(null);
        for (int i = 0; i < mHeadersList.size(); i++) {
            mHeadersList.get(i).setText("");
            mHeadersList.get(i).setVisibility(GONE);
        }
    }
}
