/*
 * Draws another user's profile rows, which the caller adds in order. getView picks the header or
 * attribute layout from the two ids given to the constructor, by the class of each row. A row's
 * click listener, if it has one, is attached to its view. addRow and clearRows do not notify, so
 * the caller must call notifyDataSetChanged after changing the rows.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gamemeet.datingapp.best.date.R;

import java.util.ArrayList;
import java.util.List;

import ru.zendavex.data.user.UserBlock;
import ru.zendavex.data.user.UserBlockAttr;

/**
 * Questionnaire of another user as a list of rows: a chapter header per block, then one row per
 * filled attribute (title and value).
 */
public class ProfileBlockAdapter extends BaseAdapter {

    /**
     * One row of the list. block is the questionnaire block the row belongs to.
     */
    public static abstract class ProfileRow {
        public final UserBlock block;
        public final String title;
        public final String value;
        public final View.OnClickListener clickListener;

        /**
         * The constructor is package-private, so new row kinds can only be declared in this
         * package.
         */
        ProfileRow(UserBlock block, String title, String value, View.OnClickListener clickListener) {
            this.block = block;
            this.title = title;
            this.value = value;
            this.clickListener = clickListener;
        }
    }

    /**
     * Chapter header: the block's title.
     */
    public static class HeaderRow extends ProfileRow {
        public HeaderRow(UserBlock block, String title, View.OnClickListener clickListener) {
            // A header has a null value. getView reads only the title for headers.
            super(block, title, null, clickListener);
        }
    }

    /**
     * An attribute with its title and value. A rich text, when given, is shown instead of value.
     */
    public static class AttrRow extends ProfileRow {
        public final UserBlockAttr attr;
        public final CharSequence richValue;

        public AttrRow(UserBlock block, UserBlockAttr attr, String title, String value, View.OnClickListener clickListener) {
            // A null richValue makes getView fall back to the plain value.
            this(block, attr, title, value, null, clickListener);
        }

        public AttrRow(UserBlock block, UserBlockAttr attr, String title, String value, CharSequence richValue,
                       View.OnClickListener clickListener) {
            super(block, title, value, clickListener);
            this.attr = attr;
            this.richValue = richValue;
        }
    }

    private final LayoutInflater inflater;
    /**
     * The header layout must contain block_name, and the attribute layout must contain the two
     * attribut views. Otherwise findViewById returns null and setText throws.
     */
    private final int headerLayout;
    private final int attrLayout;
    private final List<ProfileRow> rows = new ArrayList<ProfileRow>();

    public ProfileBlockAdapter(Context context, int headerLayout, int attrLayout) {
        this.inflater = LayoutInflater.from(context);
        this.headerLayout = headerLayout;
        this.attrLayout = attrLayout;
    }

    public void addRow(ProfileRow row) {
        rows.add(row);
    }

    public void clearRows() {
        rows.clear();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        // A position out of range throws IndexOutOfBoundsException, because the list is read with
        // no range check.
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the rows are cleared and rebuilt.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProfileRow row = rows.get(position);
        View view;
        if (row instanceof HeaderRow) {
            // convertView is not reused: a new view is inflated on every call.
            view = inflater.inflate(headerLayout, parent, false);
            ((TextView) view.findViewById(R.id.block_name)).setText(row.title);
        } else {
            // Any row that is not a HeaderRow is cast here. A third ProfileRow subclass would
            // throw ClassCastException.
            AttrRow attrRow = (AttrRow) row;
            view = inflater.inflate(attrLayout, parent, false);
            TextView title = (TextView) view.findViewById(R.id.view_user_profile_attribut_name);
            title.setText(row.title);
            // Rows without a title (the "find" and "about" texts) show the value alone.
            title.setVisibility(row.title == null || row.title.length() == 0 ? View.GONE : View.VISIBLE);
            ((TextView) view.findViewById(R.id.view_user_profile_attribut_value))
                    .setText(attrRow.richValue != null ? attrRow.richValue : row.value);
        }
        // Every view is freshly inflated, so a row without a listener never inherits one from
        // another row.
        if (row.clickListener != null) {
            view.setOnClickListener(row.clickListener);
        }
        return view;
    }
}
