/*
 * Shows a grid of round color swatches in a dialog, passes the tapped color to a listener and then
 * dismisses itself. getInstance stores the colors, the preselected color and the column count, but
 * only the column count goes into the fragment arguments. The colors and the selection are written
 * in onSaveInstanceState and read back in onCreateDialog. bind builds the adapter once the
 * fragment is added, but hands it to the grid only when both exist. It is called from onAttach and
 * twice from onCreateDialog, and the grid is wired only on the call after the layout is inflated.
 */
package com.cyrerex.camera.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.cyrerex.camera.R;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerDialog extends DialogFragment {


    protected static final String KEY_COLOR_SELECTED = "color_selected";
    protected static final String KEY_COLUMNS = "columns";
    protected static final String KEY_COLORS = "colors";

    /**
     * Each channel of the swatch outline is multiplied by this factor, so at 0 any color, e.g. red
     * 200, gives channel 0 and a black outline.
     */
    protected static final float COLOR_DEGREE = 0f;

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    /**
     * Built once per dialog instance in bind. It keeps its own color list and the selected value
     * that decides which cell shows the marker.
     */
    protected class ColorGridAdapter extends BaseAdapter {

        /**
         * Holds a copy of the color values taken at construction, so later writes to the dialog's
         * colors array do not reach the grid.
         */
        private List<Integer> choice = new ArrayList<>();
        /**
         * Starts at 0, so setSelectedColor(0) on a new adapter changes nothing and triggers no
         * refresh.
         */
        private int selected;

        private ColorGridAdapter() {
            for (int color : ColorPickerDialog.this.colors) {
                this.choice.add(color);
            }
        }

        /**
         * Refreshes the grid only when the selection actually changes.
         */
        public void setSelectedColor(int color) {
            if (this.selected != color) {
                this.selected = color;
                this.notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return choice.size();
        }

        @Override
        public Integer getItem(int position) {
            return choice.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // The color value is the id, widened to long. An opaque color has the alpha bit set
            // and gives a negative id, e.g. 0xFFFF0000 becomes -65536, and repeated colors share
            // an id.
            return choice.get(position);
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            // Recycled cells are reused. Inflating against the parent without attaching keeps the
            // grid's layout params.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(layoutId, parent, false);
            }

            int color = this.getItem(position);

            // Every cell is restyled on each call, because a recycled view still carries the
            // previous position's color.
            setOverallColor(view.findViewById(R.id.color_view), color);
            this.setBorder(view.findViewById(R.id.color_border), Color.WHITE);
            this.setBorder(view.findViewById(R.id.color_frame), Color.rgb(136, 23, 5));
            View selectedView = view.findViewById(R.id.color_selected);
            // INVISIBLE rather than GONE keeps the marker's space, so selected and unselected
            // cells have the same size.
            selectedView.setVisibility(color == this.selected ? View.VISIBLE : View.INVISIBLE);
            return view;
        }

        /**
         * Reuses the ImageView's GradientDrawable when present, otherwise makes a new oval. Fill
         * and stroke get the same color, so the result is a solid disc. The stroke is 1dp
         * converted to pixels and truncated by the int cast, e.g. 1.5px at density 1.5 becomes 1.
         */
        protected void setBorder(final ImageView overall, final int color) {
            Drawable drawable = overall.getDrawable();
            final GradientDrawable gradientDrawable;

            if (drawable != null && drawable instanceof GradientDrawable) {
                gradientDrawable = (GradientDrawable) drawable;
            } else {
                gradientDrawable = new GradientDrawable();
                gradientDrawable.setShape(GradientDrawable.OVAL);
            }

            gradientDrawable.setColor(color);
            gradientDrawable.setStroke((int)
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                            overall.getContext().getResources().getDisplayMetrics()), color);
            overall.setImageDrawable(gradientDrawable);
        }

    }

    /**
     * Same reuse-or-create path as setBorder. Here the fill is the swatch color, and the outline
     * is that color scaled by COLOR_DEGREE.
     */
    protected static void setOverallColor(final ImageView overall, final int color) {
        Drawable drawable = overall.getDrawable();
        final GradientDrawable gradientDrawable;

        if (drawable != null && drawable instanceof GradientDrawable) {
            gradientDrawable = (GradientDrawable) drawable;
        } else {
            gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.OVAL);
        }

        gradientDrawable.setColor(color);
        gradientDrawable.setStroke(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f,
                        overall.getContext().getResources().getDisplayMetrics()),
                Color.rgb((int) (Color.red(color) * COLOR_DEGREE),
                        (int) (Color.green(color) * COLOR_DEGREE),
                        (int) (Color.blue(color) * COLOR_DEGREE)));
        overall.setImageDrawable(gradientDrawable);
    }

    /**
     * The colors array is stored by reference.
     */
    public static ColorPickerDialog getInstance(final int[] colors, int color_selected, int columns) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.initialize(colors, color_selected,  columns);
        return dialog;
    }

    /**
     * Only the column count goes into the arguments. Colors and selection survive recreation only
     * through onSaveInstanceState.
     */
    protected void setArguments(int columns) {
        Bundle args = new Bundle();
        args.putInt(KEY_COLUMNS, columns);
        setArguments(args);
    }

    /**
     * Empty by default, so onAttach skips bind for a dialog given no colors.
     */
    protected int[] colors = new int[0];


    protected int color_selected;


    protected int columns = 3;


    protected int layoutId = R.layout.color_grid;

    protected ColorGridAdapter adapter;



    /**
     * Runs before the fragment is attached, so bind is not called here.
     */
    protected void initialize(int[] colors, int color_selected,  int columns) {
        this.colors = colors;
        this.columns = columns;
        this.color_selected = color_selected;
        this.setArguments(this.columns);
    }

    protected OnColorSelectedListener listener;

    public void setOnColorSelectedListener(final OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Example: on first show, onAttach creates the adapter but grid is still null. onCreateDialog
     * then inflates the grid, and the bind at its end sets the selection and attaches the adapter.
     */
    protected void bind() {
        if (isAdded() && this.adapter == null) {
            this.adapter = new ColorGridAdapter();
        }

        if (this.adapter != null && this.grid != null) {
            this.adapter.setSelectedColor(this.color_selected);
            this.grid.setAdapter(this.adapter);
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // After recreation the fields hold their defaults here, so binding waits until
        // onCreateDialog restores the colors.
        if (this.colors.length > 0) {
            bind();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog content comes from onCreateDialog's builder view.
        View contentView = super.onCreateView(inflater, container, savedInstanceState);

        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window has no background of its own.
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        this.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent);
        return contentView;
    }

    protected GridView grid;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.color_dialog, null);

        if (this.getArguments() != null) {
            // The arguments survive recreation, so the column count is read from them before the
            // grid is sized.
            this.columns = getArguments().getInt(KEY_COLUMNS);
        }

        // Restores the values onSaveInstanceState wrote. The selection was stored as a
        // Serializable Integer and is unboxed by the cast.
        if (savedInstanceState != null) {
            this.colors = savedInstanceState.getIntArray(KEY_COLORS);
            this.color_selected = (Integer) savedInstanceState.getSerializable(KEY_COLOR_SELECTED);
            // Creates the adapter from the restored colors. The new instance has no grid yet, so
            // attaching it waits for the bind below.
            bind();
        }
        ((ImageView) view.findViewById(R.id.color_background)).setImageResource(R.drawable.color_background);
        this.grid = view.findViewById(R.id.color_dialog_id);
        this.grid.setNumColumns(this.columns);
        this.grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // A cell can be tapped only after the grid has the adapter, so adapter is set
                    // here.
                    listener.onColorSelected(adapter.getItem(position));
                }
                // Dismisses after every tap, whether or not a listener is set.
                ColorPickerDialog.this.dismiss();
            }
        });

        this.bind();
        // The dialog uses only the custom view, with no title or buttons from the builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(view);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selection is saved as a boxed Integer, matching the cast in onCreateDialog.
        outState.putIntArray(KEY_COLORS, this.colors);
        outState.putSerializable(KEY_COLOR_SELECTED, this.color_selected);
    }

}
