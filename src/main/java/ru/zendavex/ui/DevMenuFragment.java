/*
 * Developer screen for choosing the server API base URL and for opening the home activity's popups
 * by hand. The URL field starts from the saved base URL, or from the application default when none
 * is saved. Tapping a row of the server list copies it into the field, and each row's checkmark
 * marks the row whose text equals the field. OK validates the text and saves it with
 * AppPreferences, then, on the UI thread, starts the home activity's loadTask if it has neither
 * run nor finished. The popup buttons each call one UserHomeActivity method directly.
 */
package ru.zendavex.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.sebbia.query.Select;
import com.gamemeet.datingapp.best.date.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.utill.AppPreferences;

public class DevMenuFragment extends BaseFragment {

    /**
     * Holds the URL being edited; the list adapter compares each row against its text to draw
     * checkmarks.
     */
    private EditText complainText;

    /**
     * Carried across recreation under the other_user_login key.
     */
    private String otherUserLogin;

    private int selectedServer = -1;

    public DevMenuFragment() {
        hasOptionsMenu = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A value already set on this instance takes priority over the saved one.
        if (savedInstanceState != null && otherUserLogin == null) otherUserLogin = savedInstanceState.getString("other_user_login");
        rootView = inflater.inflate(R.layout.fragment_dev_menu, null);
        // The empty listener makes the root clickable, so touches stop here instead of reaching
        // views underneath.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        UserHomeActivity.contentView = rootView;
        // Signals data ready at once, since this screen loads nothing.
        UserHomeActivity.getInstance().onDataReady();

        complainText = (EditText) rootView.findViewById(R.id.complain_text);
        ListView listView = (ListView) rootView.findViewById(R.id.complain_lv);

        // The field shows the saved base URL when there is one, otherwise
        // LPApplication.baseServerApiUrl.
        if (AppPreferences.getLastBaseUrl() == null || AppPreferences.getLastBaseUrl().isEmpty()){
            complainText.setText(LPApplication.baseServerApiUrl);
        }
        else {
            // 0 marks that a saved URL was found; a tap on a row replaces this with the row
            // position.
            selectedServer = 0;
            complainText.setText(AppPreferences.getLastBaseUrl());
        }

        final String[] servers = getResources().getStringArray(R.array.dev_server_list);


        final ServerListAdapter adapter = new ServerListAdapter(inflater, servers);
        listView.setVerticalScrollBarEnabled(false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row taps and OK are ignored while the fragment is not ready; onCreateView ends
                // with setReady(false), so readiness must be granted elsewhere.
                if (!isReady()){
                    return;
                }
                String text = (String)adapter.getItem(position);
                complainText.setText(text);
                selectedServer = position;
                // Redraws the rows so the checkmark moves to the newly chosen URL.
                adapter.notifyDataSetChanged();
            }
        });
        Button btn = (Button)rootView.findViewById(R.id.complain_btn_ok);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isReady()){
                    return;
                }
                String txt = complainText.getText().toString().trim();
                // After trimming, the text must contain the REFERRER string followed by /api/, so
                // any text holding REFERRER + "/api/" is accepted. Empty or non-matching text only
                // shows a toast.
                if(!txt.isEmpty() && txt.contains(getString(R.string.REFERRER) + "/api/")) {
                    // The keyboard is hidden first, then the new URL is stored.
                    LPApplication.hideKeyboard(getActivity(), 0);
                    AppPreferences.setLastBaseUrl(txt);
                    if (LPApplication.getInstance().getHomeActivity() != null){
                        LPApplication.getInstance().getHomeActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An AsyncTask can execute once, so the home activity's loadTask
                                // is started only while it is still pending.
                                if (UserHomeActivity.getInstance() != null &&
                                        UserHomeActivity.getInstance().loadTask != null &&
                                        UserHomeActivity.getInstance().loadTask.getStatus() != AsyncTask.Status.RUNNING &&
                                        UserHomeActivity.getInstance().loadTask.getStatus() != AsyncTask.Status.FINISHED
                                        )
                                {
                                    UserHomeActivity.getInstance().loadTask.executeThreadPool();
                                }
                            }
                        });
                    }
                }
                else {
                    LPApplication.getInstance().showToast("Неверный формат URL", 1);
                }
            }
        });

        //Popups

        rootView.findViewById(R.id.popup_btn_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        rootView.findViewById(R.id.popup_btn_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserHomeActivity.getInstance().showPhoneInvitePopup(0);
            }
        });
        rootView.findViewById(R.id.popup_btn_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserHomeActivity.getInstance().showAngelGuardianPopup();
            }
        });
        rootView.findViewById(R.id.popup_btn_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the first stored OtherUser row with _id above 0 as the subject of the chat
                // restriction popup.
                UserHomeActivity.getInstance().showChatRestrictionPopup(
                        new Select().from(OtherUser.class).where("_id > ?", 0).executeSingle()
                );
            }
        });
        rootView.findViewById(R.id.popup_btn_6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserHomeActivity.getInstance().showPhoneEntry();
            }
        });
        rootView.findViewById(R.id.popup_btn_7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserHomeActivity.getInstance().showNeedMoreKarmaPopup("needKarmaDescr", 100);
            }
        });
        rootView.findViewById(R.id.popup_btn_8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserHomeActivity.getInstance().showPhotoUploadPopup();
            }
        });
        rootView.findViewById(R.id.popup_btn_9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored first login time is set to 1 before the vote prompt is requested.
                AppPreferences.setFirstLoginTime(1);
                UserHomeActivity.getInstance().showVotePrompt();
            }
        });

        rootView.findViewById(R.id.popup_btn_10).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the first stored GeoChat row with chat_id above 0 for the invite popup.
                UserHomeActivity.getInstance().showGeoChatInvite(
                        new Select().from(GeoChat.class).where("chat_id > ?", 0).executeSingle()
                );
            }
        });


        setReady(false);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (otherUserLogin != null){
            outState.putString("other_user_login", otherUserLogin);
        }

    }

    /**
     * Lists the server strings one row each, reusing rows through a ServerRowHolder kept in the
     * view tag.
     */
    private class ServerListAdapter extends BaseAdapter {

        private final String[] servers;
        private final LayoutInflater inflater;

        public ServerListAdapter(LayoutInflater inflater, String[] servers) {
            this.inflater = inflater;
            this.servers = servers;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final String item = (String) getItem(position);
            final ServerRowHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_row_dev_server, parent, false);
                holder = new ServerRowHolder();
                holder.label = (TextView) convertView.findViewById(R.id.complain_name);
                holder.checkbox = (ImageView) convertView.findViewById(R.id.complain_checkbox);
                convertView.setTag(holder);
            }
            else {
                holder = (ServerRowHolder) convertView.getTag();
            }
            holder.label.setText(item);


            // The checkmark follows exact text equality with the field, so a typed URL matching a
            // row checks that row too.
            if (complainText.getText().toString().equals(item)) holder.checkbox.setVisibility(View.VISIBLE);
            else holder.checkbox.setVisibility(View.INVISIBLE);

            return convertView;
        }

        @Override
        public int getCount() {
            return servers.length;
        }

        @Override
        public Object getItem(int position) {
            // Positions at or past the end of the array return null instead of throwing.
            return getCount() == 0 ? null : position < getCount() ? servers[position] : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }


    @Override
    public String getTitle() {
        if(getActivity() == null){
            return null;
        }
        return "Dev menu";
    }

    @Override
    public void applyTopPadding() {

    }

    /**
     * Caches a row's label and checkmark views, so recycled rows skip findViewById.
     */
    private class ServerRowHolder {
        TextView label;
        ImageView checkbox;
    }
}
