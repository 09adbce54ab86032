/*
 * A screen where the user picks a complaint reason from a string array, may enter text, and
 * submits it for otherUserLogin through the API client on a background ProgressTask.
 * selectedReason is shared by the list's click listener, each row's listeners and the submit
 * button, and any of them redraws the list. On success the screen closes itself with a back press;
 * on failure the server's message is shown. otherUserLogin comes from setOtherUserLogin or from
 * saved state.
 */
package ru.zendavex.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.gamemeet.datingapp.best.date.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.utill.ProgressTask;

public class ComplainsFragment extends BaseFragment {


    /**
     * Row index of the chosen reason. It starts at 7, and while it is 7 the submit button does
     * nothing unless text has been entered. The server receives index + 1.
     */
    private int selectedReason = 7;
    private String otherUserLogin;
    private EditText complainText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Restores the login only if setOtherUserLogin has not already supplied one.
        if (savedInstanceState != null && otherUserLogin == null) {
            otherUserLogin = savedInstanceState.getString("other_user_login");
        }
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        rootView = inflater.inflate(R.layout.fragment_complain, null);
        // An empty listener makes the root clickable, so it takes taps on its background itself.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Publishes this view as the activity's content and tells the activity it is ready.
        UserHomeActivity.contentView = rootView;
        UserHomeActivity.getInstance().onDataReady();
        complainText = (EditText) rootView.findViewById(R.id.complain_text);
        ListView lv = (ListView) rootView.findViewById(R.id.complain_lv);
        final String[] reasons = getResources().getStringArray(R.array.complains);
        final ComplainAdapter ca = new ComplainAdapter(inflater, reasons);
        lv.setVerticalScrollBarEnabled(false);
        lv.setAdapter(ca);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                selectedReason = position;
                ca.notifyDataSetChanged();

            }
        });
        ((Button) rootView.findViewById(R.id.complain_btn_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only text with reason 7 leaves the screen as it is, without
                // a request.
                if (selectedReason == 7 && complainText.getText().toString().trim().length() == 0) {
                    return;
                }
                LPApplication.hideKeyboard(getActivity(), 0);
                new ProgressTask<Integer, Void, ApiResponse>(getActivity()) {

                    private int selectedIndex;
                    // The text is read when the task is built on the UI thread, not in
                    // doInBackground.
                    private final String complainTextValue = complainText.getText().toString().trim();

                    @Override
                    protected void onPreExecute() {
                        showDialog = false;
                        setShowProgress(false);
                        super.onPreExecute();
                    }

                    @Override
                    protected ApiResponse doInBackground(Integer... params) {
                        // The reason index is passed in through executeThreadPool, so a tap after
                        // submitting does not change it.
                        selectedIndex = params[0];
                        String reason = complainTextValue;
                        // The row index becomes a 1-based reason number; for example, row 0 is
                        // sent as 1.
                        return LPApplication.getInstance().getApiClient().sendComplaint(otherUserLogin, selectedIndex + 1, reason);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse response) {
                        handleResult(response);
                    }

                    protected void handleResult(ApiResponse response) {
                        // Leaves the screen only if the fragment is still attached; otherwise a
                        // success does nothing further.
                        super.onPostExecute(response);
                        if (response.success) {
                            if (ComplainsFragment.this.getActivity() != null)
                                ComplainsFragment.this.getActivity().onBackPressed();
                        } else
                            LPApplication.getInstance().showToast(response.message.toString(), Toast.LENGTH_LONG);
                    }
                }.executeThreadPool(selectedReason);
            }
        });
        return rootView;
    }

    public void setOtherUserLogin(String otherUserLogin) {
        this.otherUserLogin = otherUserLogin;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The login is written only when one is set, so restoring falls back to null.
        if (otherUserLogin != null)
            outState.putString("other_user_login", otherUserLogin);
    }


    /**
     * Lists every reason, and checks the radio button only on the row whose index equals
     * selectedReason.
     */
    private class ComplainAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final String[] reasons;

        public ComplainAdapter(LayoutInflater inflater, String[] reasons) {
            this.inflater = inflater;
            this.reasons = reasons;
        }

        @Override
        public int getCount() {
            return reasons.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns null for an empty array or an out-of-range position instead of throwing.
            if (getCount() == 0)
                return null;
            return position < getCount() ? reasons[position] : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            String reason = (String) getItem(position);
            ComplainRowHolder holder = null;
            // New rows get a holder stored in their tag; recycled rows reuse it to skip the
            // lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_row_complain, parent, false);
                holder = new ComplainRowHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.complain_name);
                holder.checkBox = (RadioButton) convertView.findViewById(R.id.complain_checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ComplainRowHolder) convertView.getTag();
            }
            holder.nameView.setText(reason);
            Log.v("TEST", "getview:" + selectedReason + " position:" + position);
            if (selectedReason == position)
                holder.checkBox.setChecked(true);
            else
                holder.checkBox.setChecked(false);
            // Listeners are replaced on every bind, so a recycled row always refers to its current
            // position.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectedReason = position;
                    notifyDataSetChanged();

                }
            });
            holder.checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectedReason = position;
                    notifyDataSetChanged();

                }
            });
            return convertView;
        }

    }

    private class ComplainRowHolder {
        TextView nameView;
        RadioButton checkBox;
    }

    @Override
    public String getTitle() {
        // Returns null when getActivity() is null, because the string resource cannot be looked up then.
        if(getActivity() != null) {
            return getString(R.string.str_manage_user_complain);
        }else {
            return null;
        }
    }

    /**
     * Intentionally does nothing when the screen becomes visible.
     */
    @Override
    public void onVisible() {
    }
}
