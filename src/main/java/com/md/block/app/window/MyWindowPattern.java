/*
 * Shows a system overlay with a 4×4 grid on which the user draws a path through neighbouring
 * cells. Each cell's id is its row digit followed by its column digit, and the drawn pattern is
 * those ids joined in order. Touches on a square panel are mapped to cells by dividing the
 * coordinates by a quarter of the screen width. When the finger lifts, unlock mode (an item is
 * given) compares the pattern with the stored credential. Create mode (item null) instead asks for
 * the pattern twice and broadcasts it to the wizard when both entries match. The per-gesture state
 * — pattern, previous cell and visited cells — is reset after every lift.
 */
package com.md.block.app.window;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.md.block.app.R;
import com.md.block.app.model.AppItem;
import com.md.block.app.model.CredentialItem;
import com.md.block.app.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class MyWindowPattern
{
    /**
     * Set when no item is given; this mode creates a pattern instead of checking one.
     */
    private boolean isCreateMode = false;
    private boolean isSelfMode = false;
    /**
     * Row and column run 1 to 4, so 0,0 means no cell has been entered yet in the current gesture.
     */
    private int prevRow = 0;
    private int prevCol = 0;
    private String pattern = "";
    /**
     * Visited cells as "row.col" strings, used both to reject revisits and to repaint the cells
     * when the gesture ends.
     */
    private List<String> tmpCoordinates = new ArrayList<>();


    public Context context;

    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private MyLayoutPattern myLayoutPattern;
    private int screenWidth;
    /**
     * Divisor that turns touch coordinates into cell numbers, set to a quarter of the screen
     * width.
     */
    private int buttonCharSize;
    private int cellSize;
    private int cellMargin;

    private View touchPanel;
    private GridLayout glMatrix;
    private TextView tvMessage;
    /**
     * Saved theme text colours, restored after a red error message when a new entry starts.
     */
    private ColorStateList oldColors;

    /**
     * First entry in create mode; empty while the first entry is still awaited.
     */
    private String newPattern = "";
    private CredentialItem credentials;


    public MyWindowPattern(Context c, AppItem item, CredentialItem cre, boolean isBlackTheme)
    {
        context = c;
        credentials = cre;
        if (item == null) {
            isCreateMode = true;
        }
        if (item != null && item.getPackageName().equals("com.md.block.app")) {
            isSelfMode = true;
        }

        windowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);

        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        boolean fullscreen = Utils.readPreferenceBoolean(c, R.string.pref_key_fullscreen, true);
        if (fullscreen) {
            params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        }

        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_pattern, null);

        myLayoutPattern = new MyLayoutPattern(this, isCreateMode);
        myLayoutPattern.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));


        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        // For a screen 1080 px wide, a cell is round(270 × 0.95) = 257 px and the margin is
        // round(5.4) = 5 px, so one cell plus its two margins is 267 px and four cells fit within
        // the width.
        cellSize = Math.round(screenWidth / 4.0f * 0.95f);
        cellMargin = Math.round(screenWidth * 0.005f);

        touchPanel = myLayoutPattern.findViewById(R.id.view_touch_panel);
        touchPanel.setOnTouchListener(onTouchListener);

        glMatrix = myLayoutPattern.findViewById(R.id.gl_matrix);
        tvMessage = myLayoutPattern.findViewById(R.id.tv_message);

        ImageView ivIcon = myLayoutPattern.findViewById(R.id.iv_icon);
        TextView tvLabel = myLayoutPattern.findViewById(R.id.tv_label);
        if (isBlackTheme) {
            myLayoutPattern.setBackgroundColor(Color.BLACK);
            tvLabel.setTextColor(ContextCompat.getColor(c, R.color.textPrimaryDark));
            tvMessage.setTextColor(ContextCompat.getColor(c, R.color.textSecondaryDark));

        } else {
            myLayoutPattern.setBackgroundColor(Color.WHITE);
            tvLabel.setTextColor(ContextCompat.getColor(c, R.color.textPrimaryLight));
            tvMessage.setTextColor(ContextCompat.getColor(c, R.color.textSecondaryLight));
        }
        oldColors = tvMessage.getTextColors();

        initMatrix();

        // Only in unlock mode is item non-null, so the icon lookup is reached only when there is a
        // package to read.
        if (!isCreateMode) {
            Drawable icon = null;
            try {
                icon = c.getPackageManager().getApplicationIcon(item.getPackageName());
            } catch (Exception e) {
            }
            if (icon != null) {
                ivIcon.setImageDrawable(icon);
            }
            tvLabel.setVisibility(View.GONE);

        } else {
            ivIcon.setVisibility(View.GONE);
            tvLabel.setText(c.getString(R.string.create_new_pattern));
            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setText(c.getString(R.string.enter_new_pattern));
        }
    }


    public void show()
    {
        windowManager.addView(myLayoutPattern, params);
    }

    public void hide()
    {
        windowManager.removeView(myLayoutPattern);

        if (!isCreateMode) {
            // notify service
            Utils.sendService(context, "md_block_alert_window_hide");
        }
    }


    private void initMatrix()
    {
        // Making the touch panel as tall as it is wide keeps it square, so each quarter in both
        // directions maps to one grid cell.
        buttonCharSize = screenWidth / 4;
        touchPanel.getLayoutParams().height = screenWidth;

        glMatrix.removeAllViews();
        glMatrix.setColumnCount(4);
        glMatrix.setRowCount(4);

        for (int i = 1; i <= 4; i++) {
            for (int j = 1; j <= 4; j++) {

                TextView textView = new TextView(context);
                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(
                        GridLayout.spec(i - 1, GridLayout.CENTER),
                        GridLayout.spec(j - 1, GridLayout.CENTER)
                );

                layoutParams.width = cellSize;
                layoutParams.height = cellSize;
                layoutParams.setMargins(cellMargin, cellMargin, cellMargin, cellMargin);
                textView.setLayoutParams(layoutParams);
                textView.setBackgroundResource(R.color.green200);

                // cell id is row and column digits, e.g. 23
                int id = Integer.parseInt("" + i + j);
                // Ids run from 11 to 44, and findViewById uses them later to reach a cell from its
                // row and column.
                textView.setId(id);

                glMatrix.addView(textView);
            }
        }
    }

    private void initTouch()
    {
        pattern = "";
        prevRow = 0;
        prevCol = 0;

        for (String coor : tmpCoordinates) {
            // Removing the dot recovers the view id, e.g. "2.3" becomes 23.
            int idTv = Integer.parseInt(coor.replace(".", ""));
            myLayoutPattern.findViewById(idTv).setBackgroundResource(R.color.green200);
        }
        tmpCoordinates = new ArrayList<>();
    }

    private void checkInput(int i, int j)
    {
        // A cell is accepted only if it lies inside the grid, has not been visited, and is an
        // orthogonal neighbour of the previous cell, unless it is the first cell. A diagonal or
        // skipping move is therefore ignored: from 1.1, a touch on 2.2 is dropped until the finger
        // passes through 1.2 or 2.1.
        if (i > 0 && i <= 4 && j > 0 && j <= 4
                && (i != prevRow || j != prevCol || (prevRow == 0 && prevCol == 0))
                && !tmpCoordinates.contains(i + "." + j)
                && (Math.abs(j - prevCol) + Math.abs(i - prevRow) == 1 || (prevRow == 0 && prevCol == 0))//check neighbour
        ) {
            prevRow = i;
            prevCol = j;

            tmpCoordinates.add(i + "." + j);
            int id = Integer.parseInt("" + i + j);
            TextView tvCell = myLayoutPattern.findViewById(id);

            // Appends the two-digit id, so the path 1.1 → 1.2 → 2.2 builds "111222".
            pattern += tvCell.getId();
            tvCell.setBackgroundResource(R.color.green400);
        }
    }

    View.OnTouchListener onTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // With buttonCharSize 270, y = 300 gives ceil(1.11) = row 2; x = 0 gives column 0, and
            // any coordinate beyond 1080 gives 5, both rejected by checkInput's range check.
            int i = (int) (Math.ceil(event.getY() / buttonCharSize));
            int j = (int) (Math.ceil(event.getX() / buttonCharSize));

            switch (event.getAction()) {
                // Down events record no cell, so the first cell is taken from the first move
                // event.
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_UP:
                    // The pattern is evaluated before initTouch clears it, so this order must be
                    // kept.
                    if (!isCreateMode) {
                        checkPattern();
                    } else {
                        newPattern();
                    }
                    initTouch();
                    break;
                default:
                    checkInput(i, j);
                    break;
            }
            // Returning true keeps delivering the rest of the gesture to this listener after the
            // down event.
            return true;
        }
    };

    private void newPattern()
    {
        // The first entry is stored and a second one is requested. A plain tap yields an empty
        // pattern, which leaves newPattern empty, so the first stage simply repeats.
        if (newPattern.equals("")) {
            newPattern = pattern;
            tvMessage.setText(context.getString(R.string.enter_new_pattern_again));
            tvMessage.setTextColor(oldColors);

        } else if (newPattern.equals(pattern)) {
            // new pattern is confirmed
            Intent intent = new Intent("md.block.intent.action.wizard");
            intent.putExtra("DO", "md_block_pattern");
            intent.putExtra("str_param", newPattern);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            // In create mode hide sends no window-hide notice to the service.
            hide();

        } else {
            // new pattern does not match
            newPattern = "";
            tvMessage.setText(context.getString(R.string.not_match_pattern));
            tvMessage.setTextColor(Color.RED);
        }
    }

    private void checkPattern()
    {
        // Success removes the overlay, and hide also sends the window-hide notice.
        if (pattern.equals(credentials.getPattern())) {
            hide();

            // The successful-auth notice is sent only when the unlocked app is not this app
            // itself, after the window-hide notice.
            if (!isCreateMode && !isSelfMode) {
                Utils.sendService(context, "md_block_successfully_auth");
            }

        } else {
            // pattern not match
            tvMessage.setVisibility(View.VISIBLE);
            // The error stays on screen until the next lift; initTouch clears only the cell
            // colours, not this message.
            tvMessage.setText(context.getString(R.string.wrong_pattern));
            tvMessage.setTextColor(Color.RED);
        }
    }

}
