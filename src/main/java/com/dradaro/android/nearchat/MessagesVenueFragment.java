/*
 * Shows the chat for the user's selected venue: a message list, a text box and a send button, plus
 * overlays for "no venue chosen" and "no messages yet". The last shown message list is kept in a
 * static field, so a rebuilt view replays it at once. Otherwise it starts a background fetch when
 * both a location and a venue are known. Sending appends the message to that list and to the
 * outbox, then posts it in the background. Task results come back through executeOk and
 * executeError, which switch the overlays with the layout helpers.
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
import com.dradaro.android.nearchat.task.GetMessagesVenueTask;
import com.dradaro.android.nearchat.task.PostMessageVenueTask;
import com.dradaro.android.nearchat.task.base.DradaroAsyncTask;
import com.dradaro.android.nearchat.task.base.DradaroRequestIDs;
import com.dradaro.android.nearchat.task.base.DradaroTaskLauncher;
import com.dradaro.android.nearchat.utils.CommonAnimationsUtil;
import com.dradaro.android.nearchat.utils.GoogleLocationUtils;
import com.dradaro.android.nearchat.utils.OutBox;
import com.dradaro.android.nearchat.utils.PrefsManager;
import com.dradaro.android.nearchat.utils.Utils;

public class MessagesVenueFragment extends Fragment implements DradaroTaskLauncher {
    /**
     * Shared reference to the text box currently in use. onResume points it at this fragment's
     * box, and onDestroy clears it only if it still points there, so a value set by another owner
     * is kept.
     */
    public static EditText etMessageActual;

    /**
     * Static so it outlives the view and the fragment. onCreateView replays it instead of
     * fetching, and the send handler appends locally sent messages to it.
     */
    private static ChatMessageList lastChatMessageList = null;
    private ListView listView;
    private View emptyVenue;
    private View chooseVenueLayout;
    private TextView emptyVenueName;
    /**
     * Static adapter. Setting it to null makes the next fetch result build a fresh adapter on the
     * current ListView instead of refilling an old one.
     */
    public static MessageAdapter messageAdapter = null;
    private EditText etMessage;
    private Button butSend;

    /**
     * Set in onCreate and cleared in onDestroy. The send handler reaches the activity through it.
     */
    public static MessagesVenueFragment instance = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
        if (etMessageActual == etMessage) etMessageActual = null;
        messageAdapter = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the shared reference always follows the fragment that is
        // visible.
        etMessageActual = etMessage;

        // With no venue selected, the choose overlay is shown and a tap on it is passed to the
        // activity's back handling.
        if (PrefsManager.getUserPreferences(getActivity()).selectedVenueId == null) {
            chooseVenueLayout.setVisibility(View.VISIBLE);
            chooseVenueLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        } else {
            // The listener is dropped as well, so a tap on the hidden overlay no longer triggers
            // the back action.
            chooseVenueLayout.setVisibility(View.INVISIBLE);
            chooseVenueLayout.setOnClickListener(null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        CommonAnimationsUtil.loadAnimations(getActivity());
        View rootView = inflater.inflate(R.layout.frg_messages_venues, container, false);
        etMessage = (EditText) rootView.findViewById(R.id.etMessage);

        emptyVenue = rootView.findViewById(R.id.emptyVenue);
        // Tapping the empty-venue hint focuses the text box and forces the soft keyboard open.
        emptyVenue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etMessage.requestFocus();
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
        emptyVenueName = (TextView) rootView.findViewById(R.id.venue);
        chooseVenueLayout = rootView.findViewById(R.id.chooseVenue);

        listView = (ListView) rootView.findViewById(R.id.listView);

        butSend = (Button) rootView.findViewById(R.id.butSend);
        /* Lista de missatges */
        if (lastChatMessageList != null) {
            // Forces the WITHOUT_SCROLL branch to build a new adapter on the freshly inflated ListView
            // instead of refilling one attached to the previous view.
            messageAdapter = null;
            executeOk(lastChatMessageList, DradaroRequestIDs.REQUEST_GET_MESSAGES_WITHOUT_SCROLL);
        } else {
            // Fetches only when both a last location and a selected venue exist. Otherwise it
            // shows the choose overlay.
            if (GoogleLocationUtils.getLastLocation(getActivity()) != null && PrefsManager.getUserPreferences(getActivity()).selectedVenueId != null) {
                GetMessagesVenueTask task = new GetMessagesVenueTask(getActivity(), this, DradaroRequestIDs.REQUEST_GET_MESSAGES_WITH_SCROLL);
                task.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR);
                // Hides the list and both overlays while the fetch runs. executeOk or executeError
                // then sets the final layout.
                changeLayoutToLoadingMessages();
            } else {
                setChooseLayout(true);
            }
        }

        butSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Location l = GoogleLocationUtils.getLastLocation(getActivity());
                // Sends only non-empty text and only when a location is known. Otherwise the tap
                // does nothing.
                if (Utils.getTextFromEditText(etMessage).length() > 0 && l != null) {
                    setEmptyLayout(false);
                    final ChatMessage chatMessage = new ChatMessage();
                    chatMessage.message = Utils.getTextFromEditText(etMessage);
                    chatMessage.nick = PrefsManager.loadUser(getActivity()).nick;
                    // The locality is attached only when an address with a locality is known.
                    // Otherwise chatMessage.location keeps its default.
                    if (PagerActivity.lastGoogleAddress != null && PagerActivity.lastGoogleAddress.locality != null)
                        chatMessage.location = PagerActivity.lastGoogleAddress.locality;
                    chatMessage.longitude = l.getLongitude();
                    chatMessage.latitude = l.getLatitude();
                    chatMessage.roomId = PrefsManager.getUserPreferences(getActivity()).selectedVenueId;

                    try {
                        // The date is one more than the stored lastMessageDate, for example 1000
                        // becomes 1001. If instance is null this line throws, the outer catch
                        // reports it, and nothing is queued or posted.
                        chatMessage.date = PrefsManager.getUserPreferences(MessagesVenueFragment.instance.getActivity()).lastMessageDate + 1L;
                        // put chatMessage in outbox
                        OutBox o = OutBox.getOutBox(MessagesVenueFragment.instance.getActivity());
                        // The outbox is read, appended to and written back in that order, so the
                        // saved outbox includes this message.
                        o.add(chatMessage);
                        OutBox.setOutBox(MessagesVenueFragment.instance.getActivity(), o);
                        // and also into the ListView
                        if (lastChatMessageList == null) {
                            lastChatMessageList = new ChatMessageList();
                        }
                        // The message is appended before posting, so it shows in the list right
                        // away.
                        lastChatMessageList.add(chatMessage);
                        try {
                            // A new adapter is built on every send. If this fails the error is
                            // swallowed, and the text is still cleared and the message still
                            // posted.
                            messageAdapter = new MessageAdapter(getActivity(), R.layout.item_message, lastChatMessageList, MessageAdapter.FROM_MESSAGES_VENUE, etMessage);
                            listView.setAdapter(messageAdapter);
                            changeLayoutToShowingChat();
                        } catch (Exception e) {
                        }
                        // Cleared only after the text has been copied into chatMessage.message.
                        etMessage.setText("");

                        // Stopped here; the POST_MESSAGE handlers in executeOk and executeError
                        // restart it only while PagerActivity.screenActive is true.
                        PagerActivity.waitTaskStop();
                        PostMessageVenueTask task = new PostMessageVenueTask(getActivity(), MessagesVenueFragment.this, chatMessage);
                        // The message text and location are passed as task parameters in addition
                        // to the message object.
                        task.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR, chatMessage.message, chatMessage.location);
                    } catch (Exception e) {
                        BugSenseHandler.sendException(e);
                    }
                }
            }
        });

        return rootView;
    }


    @Override
    public void executeOk(Object values, Integer requestId) {
        // Request ids: WITH_SCROLL is a server fetch, WITHOUT_SCROLL replays the cached list,
        // POST_MESSAGE refreshes after a post.
        if (requestId.equals(DradaroRequestIDs.REQUEST_POST_MESSAGE)) {
            // Redraws the rows after a post. This relies on the adapter set by the send handler,
            // and it is not null-checked here as it is in executeError.
            messageAdapter.notifyDataSetChanged();
            // A refetch is started only if none is already running, so posts in quick succession
            // do not stack fetches.
            if (!GetMessagesVenueTask.taskRunning) {
                GetMessagesVenueTask task = new GetMessagesVenueTask(getActivity(), this, DradaroRequestIDs.REQUEST_GET_MESSAGES_WITH_SCROLL);
                task.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Set location
            User u = PrefsManager.loadUser(getActivity());
            // The user's location is overwritten only when an address is known, but the user is
            // saved either way.
            if (PagerActivity.lastGoogleAddress != null) u.location = PagerActivity.lastGoogleAddress.locality;
            PrefsManager.saveUser(getActivity(), u);

            if (PagerActivity.screenActive) PagerActivity.waitTaskStart();
        } else if (requestId.equals(DradaroRequestIDs.REQUEST_GET_MESSAGES_WITH_SCROLL)) {
            try {
                // The result is dropped when the view has not been built yet.
                if (listView != null) {
                    final ChatMessageList l = (ChatMessageList) values;
                    // The adapter is rebuilt only when nothing is shown yet or the new list
                    // differs by equals. An identical result leaves the current adapter in place.
                    if (lastChatMessageList == null || messageAdapter == null || !lastChatMessageList.equals(l)) {
                        lastChatMessageList = l;
                        messageAdapter = new MessageAdapter(getActivity(), R.layout.item_message, lastChatMessageList, MessageAdapter.FROM_MESSAGES_VENUE, etMessage);
                        listView.setAdapter(messageAdapter);
                    }
                }
            } catch (Exception e) {
                // Cast or adapter failures are only logged, and the layout still switches to the
                // chat below.
                Log.e("ERROR", "Something bad happened");
            }
            changeLayoutToShowingChat();
        } else if (requestId.equals(DradaroRequestIDs.REQUEST_GET_MESSAGES_WITHOUT_SCROLL)) {
            final ChatMessageList l = (ChatMessageList) values;
            // Replay from onCreateView arrives with messageAdapter null, so the condition holds
            // and the else branch builds a new adapter.
            if (lastChatMessageList == null || messageAdapter == null || !lastChatMessageList.equals(l)) {
                lastChatMessageList = l;
                if (messageAdapter != null) {
                    messageAdapter.clear();
                    messageAdapter.addAll(lastChatMessageList);
                    messageAdapter.notifyDataSetChanged();
                } else {
                    messageAdapter = new MessageAdapter(getActivity(), R.layout.item_message, lastChatMessageList, MessageAdapter.FROM_MESSAGES_VENUE, etMessage);
                    listView.setAdapter(messageAdapter);
                }
            }
            changeLayoutToShowingChat();
        }
        // Runs after every result, whatever the request id.
        PagerActivity.gestionarLoading(getActivity());
    }

    @Override
    public void executeError(Exception e, Integer requestId) {
        // A failed post only redraws the rows and restarts the wait task as the success path does.
        // The message stays in the list and the outbox.
        if (requestId.equals(DradaroRequestIDs.REQUEST_POST_MESSAGE)) {
            if (messageAdapter != null) messageAdapter.notifyDataSetChanged();
            if (PagerActivity.screenActive) PagerActivity.waitTaskStart();
        } else if (requestId.equals(DradaroRequestIDs.REQUEST_GET_MESSAGES_WITH_SCROLL)) {
            // A failed fetch leaves the list hidden and both overlays off, the same as the loading
            // state.
            changeLayoutToLoadingMessages();
        } else if (requestId.equals(DradaroRequestIDs.REQUEST_GET_MESSAGES_WITHOUT_SCROLL)) {
            changeLayoutToLoadingMessages();
        }
        PagerActivity.gestionarLoading(getActivity());
    }

    public void changeLayoutToLoadingMessages() {
        // Before onCreateView has run the view fields are null. The resulting exception is
        // reported and nothing changes.
        try {
            listView.setVisibility(View.INVISIBLE);
            setChooseLayout(false);
            setEmptyLayout(false);
        } catch (Exception e) {
            BugSenseHandler.sendException(e);
        }
    }

    public void changeLayoutToShowingChat() {
        try {
            listView.setVisibility(View.VISIBLE);
            setChooseLayout(false);
            // If lastChatMessageList is null this throws and the exception is reported. The list
            // is already visible at that point.
            if (lastChatMessageList.isEmpty()) {
                setEmptyLayout(true);
            } else {
                setEmptyLayout(false);
            }
        } catch (Exception e) {
            BugSenseHandler.sendException(e);
        }
    }

    /**
     * Hides the choose overlay first, so these helpers never leave both overlays visible.
     */
    public void setEmptyLayout(boolean empty) {
        try {
            setChooseLayout(false);
            if (empty) {
                if (emptyVenue.getVisibility() != View.VISIBLE) {
                    // The venue name is refreshed only when the overlay turns from hidden to
                    // visible.
                    emptyVenueName.setText(PrefsManager.getUserPreferences(getActivity()).selectedVenueName);
                    emptyVenue.setVisibility(View.VISIBLE);
                    emptyVenue.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                }
            } else {
                if (emptyVenue.getVisibility() == View.VISIBLE) {
                    emptyVenue.setVisibility(View.INVISIBLE);
                    emptyVenue.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                }
            }
        } catch (Exception e) {
            BugSenseHandler.sendException(e);
        }
    }

    /**
     * The visibility checks make repeated calls do nothing, so the fades play only on real
     * transitions.
     */
    public void setChooseLayout(boolean choose) {
        try {
            if (choose) {
                if (chooseVenueLayout.getVisibility() != View.VISIBLE) {
                    chooseVenueLayout.setVisibility(View.VISIBLE);
                    chooseVenueLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                }
            } else {
                if (chooseVenueLayout.getVisibility() == View.VISIBLE) {
                    chooseVenueLayout.setVisibility(View.INVISIBLE);
                    chooseVenueLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                }
            }
        } catch (Exception e) {
            BugSenseHandler.sendException(e);
        }
    }
}
