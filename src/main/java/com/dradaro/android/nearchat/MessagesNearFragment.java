/*
 * Nearby-chat screen: a message list, an input box and a send button. The last list is kept in a
 * static field, so a new view shows it again at once. On view creation a cached list goes through
 * executeOk as a refresh. Otherwise a load starts when a location is known. Sending saves the
 * message to the OutBox, appends it to the cached list, redraws, and then posts it in a task.
 * executeOk and executeError branch on the request id: they redraw or reload the list, and after a
 * post they restart the pager's wait task. The static instance, adapter and etMessageActual let
 * other classes reach the live fragment, and onDestroy clears them.
 */
package com.dradaro.android.nearchat;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.dradaro.android.nearchat.adapter.MessageAdapter;
import com.dradaro.android.nearchat.bean.ChatMessage;
import com.dradaro.android.nearchat.bean.ChatMessageList;
import com.dradaro.android.nearchat.bean.User;
import com.dradaro.android.nearchat.task.GetMessagesNearTask;
import com.dradaro.android.nearchat.task.PostMessageNearTask;
import com.dradaro.android.nearchat.task.base.DradaroAsyncTask;
import com.dradaro.android.nearchat.task.base.DradaroRequestIDs;
import com.dradaro.android.nearchat.task.base.DradaroTaskLauncher;
import com.dradaro.android.nearchat.utils.CommonAnimationsUtil;
import com.dradaro.android.nearchat.utils.GoogleLocationUtils;
import com.dradaro.android.nearchat.utils.OutBox;
import com.dradaro.android.nearchat.utils.PrefsManager;
import com.dradaro.android.nearchat.utils.Utils;

public class MessagesNearFragment extends Fragment implements DradaroTaskLauncher {
    /**
     * Shared by every instance. It also holds messages appended locally by the send button before
     * the server list replaces it.
     */
    private static ChatMessageList lastChatMessageList = null;
    public static MessageAdapter messageAdapter = null;
    private EditText etMessage;
    /**
     * Points at this fragment's input box from onResume on, so other code can reach the active
     * input.
     */
    public static EditText etMessageActual;
    private Button butSend;
    private ListView listView;
    public static MessagesNearFragment instance = null;
    private TextView emptyUser;
    private View emptyLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
        // Identity check: the field is cleared only if it still points at this fragment's box, so
        // an input set by another fragment is kept.
        if (etMessageActual == etMessage) etMessageActual = null;
        // Dropped so that a later refresh does not update an adapter bound to a destroyed
        // ListView.
        messageAdapter = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        etMessageActual = etMessage;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater infl, ViewGroup container, final Bundle savedInstanceState) {
        CommonAnimationsUtil.loadAnimations(getActivity());
        View v = infl.inflate(R.layout.frg_messages_near, container, false);

        etMessage = (EditText) v.findViewById(R.id.etMessage);

        emptyUser = (TextView) v.findViewById(R.id.emptyUser);
        emptyLayout = v.findViewById(R.id.emptyCommunity);
        // Tapping the empty-chat placeholder focuses the input and forces the soft keyboard open.
        emptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                etMessage.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        listView = (ListView) v.findViewById(R.id.listView);

        butSend = (Button) v.findViewById(R.id.butSend);

        // Request ids: WITH_SCROLL = load, WITHOUT_SCROLL = refresh, POST_MESSAGE = post
        if (lastChatMessageList != null) {
            // The old adapter belongs to the previous ListView, so it is dropped. The WITHOUT_SCROLL path then
            // builds a new adapter for this view from the cached list.
            messageAdapter = null;
            executeOk(lastChatMessageList, DradaroRequestIDs.REQUEST_GET_MESSAGES_WITHOUT_SCROLL);
        } else {
            if (GoogleLocationUtils.getLastLocation(getActivity()) != null) {
                GetMessagesNearTask task = new GetMessagesNearTask(getActivity(), this, DradaroRequestIDs.REQUEST_GET_MESSAGES_WITH_SCROLL);
                task.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR);
                // The list stays hidden until the load's executeOk or executeError arrives.
                changeLayoutToLoadingMessages();
            } else {
                // Without a location nothing is fetched; only the list is hidden.
                changeLayoutToLoadingLocation();
            }
        }


        butSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Location lastLocationForSend = GoogleLocationUtils.getLastLocation(getActivity());

                // The click does nothing if the trimmed text is empty or no location is known yet.
                if (Utils.getTextFromEditText(etMessage).length() > 0 && lastLocationForSend != null) {
                    setEmptyLayout(false);
                    ChatMessage m = new ChatMessage();
                    m.message = Utils.getTextFromEditText(etMessage);
                    m.nick = PrefsManager.loadUser(getActivity()).nick;
                    if (PagerActivity.lastGoogleAddress != null && PagerActivity.lastGoogleAddress.locality != null) {
                        m.location = PagerActivity.lastGoogleAddress.locality;
                    }
                    m.longitude = lastLocationForSend.getLongitude();
                    m.latitude = lastLocationForSend.getLatitude();
                    m.roomId = "roomIdNear";

                    try {
                        // The message date is one more than the saved lastMessageDate, so 1000
                        // gives 1001, later than the last recorded message.
                        m.date = PrefsManager.getUserPreferences(MessagesNearFragment.instance.getActivity()).lastMessageDate + 1L;

                        // The OutBox is read, extended and written back, so the message is stored
                        // before the post task runs.
                        OutBox outBox = OutBox.getOutBox(MessagesNearFragment.instance.getActivity());
                        outBox.add(m);
                        OutBox.setOutBox(MessagesNearFragment.instance.getActivity(), outBox);

                        if (lastChatMessageList == null) {
                            lastChatMessageList = new ChatMessageList();
                        }

                        // Appended locally so it shows at once; the load started after a
                        // successful post replaces the list.
                        lastChatMessageList.add(m);

                        try {
                            // A failure while rebuilding the adapter is swallowed, so the input is
                            // still cleared and the post still goes out.
                            messageAdapter = new MessageAdapter(getActivity(), R.layout.item_message, lastChatMessageList, MessageAdapter.FROM_MESSAGES_NEAR, etMessage);
                            listView.setAdapter(messageAdapter);
                            changeLayoutToShowingChat();
                        } catch (Exception ex) {
                        }
                        etMessage.setText("");

                        // The pager's wait task is stopped for the post. Both the POST_MESSAGE success and
                        // error paths restart it, but only while the screen is active.
                        PagerActivity.waitTaskStop();

                        // The task receives the bean and also the text and locality as execute
                        // arguments.
                        PostMessageNearTask task = new PostMessageNearTask(getActivity(), MessagesNearFragment.this, m);

                        task.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR, m.message, m.location);
                    } catch (Exception ex) {
                        BugSenseHandler.sendException(ex);
                    }

                }
            }
        });


        return v;
    }

    @Override
    public void executeOk(Object object, Integer taskType) {
        // POST_MESSAGE is a finished post. The list is redrawn, then a fresh load starts unless a fetch
        // is already running, and the current locality is saved to the user.
        if (taskType.equals(DradaroRequestIDs.REQUEST_POST_MESSAGE)) {
            // Redraws the list, which already holds the locally appended message.
            messageAdapter.notifyDataSetChanged();
            if (!GetMessagesNearTask.taskRunning) {
                GetMessagesNearTask task = new GetMessagesNearTask(getActivity(), MessagesNearFragment.this, DradaroRequestIDs.REQUEST_GET_MESSAGES_WITH_SCROLL);
                task.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR);
            }

            User m = PrefsManager.loadUser(getActivity());
            // The locality can itself be null; it is stored on the user as it is.
            if (PagerActivity.lastGoogleAddress != null) m.location = PagerActivity.lastGoogleAddress.locality;
            PrefsManager.saveUser(getActivity(), m);

            if (PagerActivity.screenActive) PagerActivity.waitTaskStart();
        } else if (taskType.equals(DradaroRequestIDs.REQUEST_GET_MESSAGES_WITH_SCROLL)) {

            // WITH_SCROLL is a load. A new adapter is only built when none exists or the list changed.
            try {
                if (listView != null) {
                    ChatMessageList newChatMessageList = (ChatMessageList) object;

                    // Same rule as the refresh path: no new adapter when an equal list already has
                    // one.
                    if (lastChatMessageList == null || messageAdapter == null || !lastChatMessageList.equals(newChatMessageList)) {

                        lastChatMessageList = newChatMessageList;

                        messageAdapter = new MessageAdapter(getActivity(), R.layout.item_message, lastChatMessageList, MessageAdapter.FROM_MESSAGES_NEAR, etMessage);

                        listView.setAdapter(messageAdapter);
                    }
                }

            } catch (Exception ex) {
                Log.e("ERROR", "Something bad happened");
            }

            changeLayoutToShowingChat();

        } else if (taskType.equals(DradaroRequestIDs.REQUEST_GET_MESSAGES_WITHOUT_SCROLL)) {
            // WITHOUT_SCROLL is a refresh. An existing adapter has its contents replaced in place; a new one
            // is only created when none exists.
            ChatMessageList newChatMessageList = (ChatMessageList) object;

            // When the list is equal and an adapter exists, nothing changes, so a repeated
            // identical refresh does no redraw.
            if (lastChatMessageList == null || messageAdapter == null || !lastChatMessageList.equals(newChatMessageList)) {

                lastChatMessageList = newChatMessageList;

                if (messageAdapter != null) {
                    // clear plus addAll replaces the adapter's contents in place, keeping the
                    // ListView bound to the same adapter.
                    messageAdapter.clear();
                    messageAdapter.addAll(lastChatMessageList);
                    messageAdapter.notifyDataSetChanged();
                } else {
                    messageAdapter = new MessageAdapter(getActivity(), R.layout.item_message, lastChatMessageList, MessageAdapter.FROM_MESSAGES_NEAR, etMessage);
                    listView.setAdapter(messageAdapter);
                }
            }
            changeLayoutToShowingChat();
        }

        // Reached for every request id, including ones none of the branches handle.
        PagerActivity.gestionarLoading(getActivity());
    }

    @Override
    public void executeError(Exception e, Integer taskType) {
        // A failed post leaves the appended message in the list and the OutBox; the list is only
        // redrawn.
        if (taskType.equals(DradaroRequestIDs.REQUEST_POST_MESSAGE)) {
            if (messageAdapter != null) {
                messageAdapter.notifyDataSetChanged();
            }

            if (PagerActivity.screenActive) PagerActivity.waitTaskStart();

        } else if (taskType.equals(DradaroRequestIDs.REQUEST_GET_MESSAGES_WITH_SCROLL)) {

            // A failed load or refresh hides both the list and the empty placeholder.
            changeLayoutToLoadingMessages();
        } else if (taskType.equals(DradaroRequestIDs.REQUEST_GET_MESSAGES_WITHOUT_SCROLL)) {
            changeLayoutToLoadingMessages();
        }
        PagerActivity.gestionarLoading(getActivity());
    }

    /**
     * Hides only the list; the empty placeholder keeps its state.
     */
    public void changeLayoutToLoadingLocation() {

        try {
            listView.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            BugSenseHandler.sendException(ex);
        }
    }

    public void changeLayoutToLoadingMessages() {

        try {
            listView.setVisibility(View.INVISIBLE);
            setEmptyLayout(false);
        } catch (Exception ex) {
            BugSenseHandler.sendException(ex);
        }
    }

    public void changeLayoutToShowingChat() {

        try {
            listView.setVisibility(View.VISIBLE);

            // If lastChatMessageList is null, the exception is reported and the list stays visible
            // with the placeholder unchanged.
            if (lastChatMessageList.isEmpty()) {
                setEmptyLayout(true);
            } else {
                setEmptyLayout(false);
            }
        } catch (Exception ex) {
            BugSenseHandler.sendException(ex);
        }
    }

    /**
     * The placeholder fades in only when it is not visible and fades out only when it is visible,
     * so repeated calls run no extra animations.
     */
    public void setEmptyLayout(boolean activate) {
        try {


            if (activate) {
                if (emptyLayout.getVisibility() != View.VISIBLE) {
                    String nick = PrefsManager.loadUser(getActivity()).nick;
                    // The placeholder text is formatted with the current user's nick on each
                    // fade-in.
                    emptyUser.setText(getString(R.string.fragment_chat_first_message1, nick));
                    emptyLayout.setVisibility(View.VISIBLE);
                    emptyLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                }
            } else if (emptyLayout.getVisibility() == View.VISIBLE) {
                emptyLayout.setVisibility(View.INVISIBLE);
                emptyLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            }
        } catch (Exception ex) {
            BugSenseHandler.sendException(ex);
        }
    }


}
