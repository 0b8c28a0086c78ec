package com.alralio.whereitwent;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A searchable currency picker.
 *
 * <p>This keeps the {@code Spinner} as the value holder and only changes how it is opened.
 */
public final class CurrencyPicker {

    private CurrencyPicker() { }

    /** Open the searchable picker instead of the Spinner's own list. */
    public static void attach(Spinner spinner) {
        // Always returning true means a disabled spinner opens nothing at all, neither ours nor
        // the stock list.
        spinner.setOnTouchListener((v, event) -> {
            // The picker opens only on lift, so a single tap opens it once rather than also on
            // down or move events.
            if (event.getAction() == MotionEvent.ACTION_UP && v.isEnabled()) {
                open(spinner);
            }
            // Consume the touch so the stock popup never opens behind ours.
            return true;
        });
    }

    /** Spinner rows in {@link TripCurrency#ALL} order, since the picker hands back ALL indices. */
    public static ArrayAdapter<String> adapter(Context ctx) {
        List<String> labels = new ArrayList<>();
        for (TripCurrency.Currency c : TripCurrency.ALL) labels.add(c.label());
        return new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item, labels);
    }

    private static void open(Spinner spinner) {
        Context ctx = spinner.getContext();
        // The sizes below are in dp and are converted to pixels by the screen density.
        float d = ctx.getResources().getDisplayMetrics().density;

        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(20 * d);
        box.setPadding(pad, Math.round(8 * d), pad, 0);

        EditText search = new EditText(ctx);
        search.setHint("Search: country, currency or code");
        search.setSingleLine(true);
        search.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        box.addView(search);

        ListView list = new ListView(ctx);
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(360 * d));
        box.addView(list, lp);

        // Spinner positions must line up with TripCurrency.ALL indices, since the chosen index is
        // passed straight to setSelection.
        final List<Integer> shown = new ArrayList<>();      // row -> ALL index
        final List<String> labels = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(ctx,
                android.R.layout.simple_list_item_1, labels);
        list.setAdapter(adapter);

        // This refills the same lists the adapter wraps, so notifyDataSetChanged is enough to
        // redraw.
        Runnable refilter = () -> {
            shown.clear();
            labels.clear();
            for (int idx : TripCurrency.search(search.getText().toString())) {
                shown.add(idx);
                labels.add(TripCurrency.ALL.get(idx).label());
            }
            adapter.notifyDataSetChanged();
            // Keep the current selection reachable, but not when the user is filtering.
            int cur = shown.indexOf(spinner.getSelectedItemPosition());
            // Scrolling two rows above the selection leaves it visible with some context; max(0)
            // covers the first rows.
            if (cur >= 0 && search.getText().length() == 0) list.setSelection(Math.max(0, cur - 2));
        };
        refilter.run();

        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setView(box)
                .setNegativeButton("Cancel", null)
                .create();

        list.setOnItemClickListener((parent, view, pos, id) -> {
            // shown maps the visible row back to its ALL index, because filtering makes the two
            // differ.
            spinner.setSelection(shown.get(pos));   // fires onItemSelected as usual
            dialog.dismiss();
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { refilter.run(); }
        });

        dialog.show();
    }
}
