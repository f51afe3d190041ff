/*
 * Binds chat messages into list rows, where each row holds one layout for the device user's own
 * messages and one for other users' messages, and only one of them is shown per message. getView
 * builds a ViewHolder with its click listeners once per inflated row, then on every bind rewrites
 * the listeners' nick and picture URL for the current message. The text gets @-mentions in bold,
 * and the mention of the user's own nick is also coloured. Own messages show an outbox status
 * icon; clicking it moves the text back into the supplied EditText and removes the message. Other
 * users' messages show their distance from the last known location and an avatar loaded through
 * AQuery with AvatarCallback.
 */
package com.dradaro.android.nearchat.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.dradaro.android.nearchat.MessagesNearFragment;
import com.dradaro.android.nearchat.MessagesVenueFragment;
import com.dradaro.android.nearchat.R;
import com.dradaro.android.nearchat.bean.ChatMessage;
import com.dradaro.android.nearchat.bean.ChatMessageList;
import com.dradaro.android.nearchat.bean.User;
import com.dradaro.android.nearchat.task.GetUserTask;
import com.dradaro.android.nearchat.utils.AvatarUtil;
import com.dradaro.android.nearchat.utils.BarriUtil;
import com.dradaro.android.nearchat.utils.GoogleLocationUtils;
import com.dradaro.android.nearchat.utils.OpenProfileListener;
import com.dradaro.android.nearchat.utils.OutBox;
import com.dradaro.android.nearchat.utils.PrefsManager;
import com.dradaro.android.nearchat.utils.TwitterUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends ArrayAdapter<ChatMessage> {

	/**
	 * Same list object handed to super, so removing from it (as the send-status click does)
	 * changes what the ArrayAdapter shows.
	 */
	private ChatMessageList			messagesList				= null;
	private LayoutInflater			mInflater					= null;
	private Context					context						= null;
	private Drawable				avatarSmall					= null;
	private Integer					imageWidth					= null;
	private ViewHolder				holder						= null;
	/**
	 * Configured in the constructor to always print exactly one fractional digit.
	 */
	private NumberFormat			df							= NumberFormat.getNumberInstance();
	/**
	 * spannedText, list and chatMessage are scratch state overwritten by each getView call; list
	 * is passed to TwitterUtil.getTwitterUsers to receive the mentions found in a message.
	 */
	private SpannableStringBuilder	spannedText					= null;
	private List<String>			list						= new ArrayList<String>();
	private ChatMessage				chatMessage					= null;
	private String					myNick						= null;
	private Integer					mentionColour				= null;
	/**
	 * MentionListener compares its Boolean against these by identity; that works because
	 * autoboxing a boolean yields the canonical Boolean.TRUE or Boolean.FALSE.
	 */
	public static final Boolean		FROM_MESSAGES_NEAR			= false;
	public static final Boolean		FROM_MESSAGES_VENUE			= true;
	
	private User					cachedUser					= null;
	private int						start						= 0;
	private int						voltes						= 0;
	private int						size						= 0;
	private float					distance					= 0;
	private Boolean					fromScreen					= null;
	private EditText				editText					= null;

	/**
	 * fromScreen picks which fragment's message box MentionListener writes into; editText receives
	 * the text of an outbox message the user taps to cancel. The own nick is read from
	 * PrefsManager once, here.
	 */
	public MessageAdapter(final Context context, final int resource, final ChatMessageList objects, boolean fromScreen, EditText editText) {
		super(context, resource, objects);
		this.messagesList = objects;
		this.context = context;
		this.myNick = PrefsManager.loadUser(context).nick;
		this.fromScreen = fromScreen;
		this.editText = editText;

		// Colour, placeholder and avatar size are resolved from resources once and reused for
		// every row.
		if (mentionColour == null) {
			mentionColour = context.getResources().getColor(R.color.corporatiuFosquet);
		}
		if (avatarSmall == null) {
			avatarSmall = context.getResources().getDrawable(R.drawable.avatar_empty_small);
		}
		if (imageWidth == null) {
			imageWidth = context.getResources().getDimensionPixelSize(R.dimen.item_avatar);
		}
		// A distance of 1.234 km is printed as "1.2" (with the locale's decimal separator).
		df.setMinimumFractionDigits(1);
		df.setMaximumFractionDigits(1);

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row with a tag already has its holder and listeners; only a freshly inflated
		// row wires them up, so per-message data must be pushed into the listeners on every bind.
		if ((convertView != null) && (convertView.getTag() != null)) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			mInflater = LayoutInflater.from(context);
			convertView = mInflater.inflate(R.layout.item_message, null);
			holder = new ViewHolder();
			holder.layMe = convertView.findViewById(R.id.layMe);
			holder.ivAvatarMe = (ImageView) convertView.findViewById(R.id.ivAvatarMe);
			holder.ivAvatarMeOverlay = convertView.findViewById(R.id.ivAvatarMeOverlay);
			holder.tvUserMe = (TextView) convertView.findViewById(R.id.tvUserMe);
			holder.tvMessageMe = (TextView) convertView.findViewById(R.id.tvMessageMe);
			holder.tvLocationMe = (TextView) convertView.findViewById(R.id.tvLocationMe);
			holder.shadowMe = convertView.findViewById(R.id.shadowMe);

			holder.layOther = convertView.findViewById(R.id.layOther);
			holder.ivAvatarOther = (ImageView) convertView.findViewById(R.id.ivAvatarOther);
			holder.ivAvatarOtherOverlay = convertView.findViewById(R.id.avatarOtherOverlay);
			holder.tvUserOther = (TextView) convertView.findViewById(R.id.tvUserOther);
			holder.tvMessageOther = (TextView) convertView.findViewById(R.id.tvMessageOther);
			holder.tvLocationOther = (TextView) convertView.findViewById(R.id.tvLocationOther);
			holder.tvLocationOtherDot = (TextView) convertView.findViewById(R.id.tvLocationOtherDot);
			holder.shadowOther = convertView.findViewById(R.id.shadowOther);
			holder.tvDistanceOther = (TextView) convertView.findViewById(R.id.tvDistanceOther);
			holder.sendStatusMe = (ImageView) convertView.findViewById(R.id.sendStatus);
			// One listener per row view; its nick is reassigned on each bind so a click targets
			// the message currently shown.
			holder.mentionListener = new MentionListener(this.fromScreen);
			convertView.findViewById(R.id.mention).setOnClickListener(holder.mentionListener);
			holder.openProfileListener = new OpenProfileListener(context);
			holder.ivAvatarMeOverlay.setOnClickListener(holder.openProfileListener);
			holder.ivAvatarOtherOverlay.setOnClickListener(holder.openProfileListener);
			holder.tvUserMe.setOnClickListener(holder.openProfileListener);
			holder.tvUserOther.setOnClickListener(holder.openProfileListener);
			convertView.setTag(holder);
		}

		chatMessage = messagesList.get(position);
		spannedText = new SpannableStringBuilder(chatMessage.message);
		TwitterUtil.getTwitterUsers(chatMessage.message, list);
		if (!list.isEmpty()) {
			// voltes counts processed mentions so only the first 12 entries of list are styled.
			voltes = 0;
			// Highlight at most 12 mentioned users
			for (String hashtag : list) {
				if (voltes < 12) {
					start = 0;
					size = hashtag.length();

					// BOLD
					start = chatMessage.message.indexOf(hashtag, start);
					// Only the first occurrence of each mention is styled: for "hi @ana" the
					// mention "@ana" is found at 3 and bolded over characters 3 to 7.
					if (start >= 0) {
						spannedText.setSpan(new StyleSpan(Typeface.BOLD), start, start + size,
								Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
						// MENTION COLOUR
						if (myNick != null) {
							// Compared case-insensitively, so "@Bob" is coloured when the own nick
							// is "bob".
							if (hashtag.toLowerCase().equals("@" + myNick.toLowerCase())) {
								spannedText.setSpan(new ForegroundColorSpan(mentionColour), start, start + size,
										Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
							}
						}
					}
					start = start + size;
					start = chatMessage.message.indexOf(hashtag, start);
					voltes++;
				}
			}
		}
		// Exact, case-sensitive nick match selects the "me" layout; chatMessage.nick must not be
		// null.
		if (chatMessage.nick.equals(myNick)) {
			// MY MESSAGE
			holder.layOther.setVisibility(View.GONE);
			holder.layMe.setVisibility(View.VISIBLE);

			// A local avatar file wins and clears the profile picture URL. Otherwise the shadow is
			// hidden until AvatarCallback shows it once the download finishes.
			if (PrefsManager.loadUser(context).avatarLocalSmall != null) {
				holder.ivAvatarMe.setImageURI(Uri.parse(PrefsManager.loadUser(context).avatarLocalSmall));
				holder.openProfileListener.smallPictureURL = null;
			} else {
				holder.shadowMe.setVisibility(View.INVISIBLE);
				AQuery aq = new AQuery(convertView);
				aq.id(holder.ivAvatarMe)
						.image(AvatarUtil.getAvatarUrlByNick(chatMessage.nick, imageWidth, imageWidth), true, true, 0,
								R.drawable.avatar_empty_small, new AvatarCallback(holder.shadowMe));
				holder.openProfileListener.smallPictureURL = AvatarUtil.getAvatarUrlByNick(chatMessage.nick,
						imageWidth, imageWidth);
			}
			holder.tvUserMe.setText(chatMessage.nick);
			holder.tvMessageMe.setText(spannedText);
			holder.tvLocationMe.setText(chatMessage.location);

			// ------

			final ChatMessage chatMessageFinal = chatMessage;
			// A non-null result means the message is still in the outbox. An error there shows a
			// cancel icon; otherwise a clock icon shows it is pending. Not being in the outbox
			// shows a tick with no click action, replacing any listener left from a recycled row.
			ChatMessage outBoxMessageData = OutBox.getChatMessage(context, chatMessage);
			if (outBoxMessageData != null) {
				// errorWhileSending is a Boolean, so it is null-checked before unboxing.
				if (outBoxMessageData.errorWhileSending != null && outBoxMessageData.errorWhileSending == true) {
					holder.sendStatusMe.setImageResource(R.drawable.ic_action_cancel_grey);
					holder.sendStatusMe.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Both pending and failed messages can be withdrawn: the text goes
							// back to the input, the entry leaves the outbox, and the list item at
							// the position captured at bind time is removed before the list is
							// refreshed.
							editText.setText(chatMessageFinal.message);
							OutBox.removeChatMessage(context, chatMessageFinal);
							messagesList.remove(position);
							notifyDataSetChanged();
							notifyDataSetInvalidated();
						}
					});
				} else {
					holder.sendStatusMe.setImageResource(R.drawable.ic_action_clock_grey);
					holder.sendStatusMe.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							editText.setText(chatMessageFinal.message);
							OutBox.removeChatMessage(context, chatMessageFinal);
							messagesList.remove(position);
							notifyDataSetChanged();
							notifyDataSetInvalidated();
						}
					});
				}
			} else {
				holder.sendStatusMe.setImageResource(R.drawable.ic_action_tick_grey);
				holder.sendStatusMe.setOnClickListener(null);
			}
		} else {
			// OTHER'S MESSAGE
			distance = BarriUtil.getDistance(chatMessage.latitude, chatMessage.longitude,
					GoogleLocationUtils.getLastLocation(context).getLatitude(), GoogleLocationUtils
							.getLastLocation(context).getLongitude());
			holder.layMe.setVisibility(View.GONE);
			holder.layOther.setVisibility(View.VISIBLE);
			holder.tvUserOther.setText(chatMessage.nick);
			holder.tvMessageOther.setText(spannedText);
			holder.tvLocationOther.setText(chatMessage.location);
			// The raw distance is divided by 1000 and labelled km, so 2540 shows as "2.5 km".
			holder.tvDistanceOther.setText(df.format(distance / 1000) + " km");

			// The dot separator appears only when the location has non-blank text.
			if (chatMessage.location != null && !chatMessage.location.trim().equals("")) {
				holder.tvLocationOtherDot.setVisibility(View.VISIBLE);
			} else {
				holder.tvLocationOtherDot.setVisibility(View.GONE);
			}

			holder.mentionListener.nick = chatMessage.nick;
			// GetUserTask.CACHE is looked up by lower-cased nick.
			cachedUser = GetUserTask.CACHE.get(chatMessage.nick.toLowerCase());
			
			// The placeholder and no picture URL are set first, so a recycled row never shows or
			// opens the previous avatar. They stay when a cached user has no avatar.
			holder.ivAvatarOther.setImageDrawable(avatarSmall);
			holder.openProfileListener.smallPictureURL = null;
			// A cached user with an avatar loads it by blob key. A cached user without one keeps
			// the placeholder. An uncached user falls back to the nick-based URL at the row's
			// avatar size.
			if (cachedUser != null) {
				if (cachedUser.avatar != null) {
					AQuery aq = new AQuery(convertView);
					aq.id(holder.ivAvatarOther).image(AvatarUtil.getAvatarUrlByBlobKey(cachedUser.avatar), true, true,
							0, R.drawable.avatar_empty_small, new AvatarCallback(holder.shadowOther));
					holder.openProfileListener.smallPictureURL = AvatarUtil.getAvatarUrlByBlobKey(cachedUser.avatar);
				}
			} else {
				AQuery aq = new AQuery(convertView);
				aq.id(holder.ivAvatarOther)
						.image(AvatarUtil.getAvatarUrlByNick(chatMessage.nick, imageWidth, imageWidth), true, true, 0,
								R.drawable.avatar_empty_small, new AvatarCallback(holder.shadowOther));
				holder.openProfileListener.smallPictureURL = AvatarUtil.getAvatarUrlByNick(chatMessage.nick, imageWidth,
						imageWidth);
			}
			// Other users' rows never need the send-status click, so a listener left from a
			// recycled own-message row is dropped.
			holder.sendStatusMe.setOnClickListener(null);
		}
		// Set on every bind because the listener object is reused by whichever message the row
		// shows next.
		holder.openProfileListener.nick = chatMessage.nick;
		return convertView;
	}

	/**
	 * Finishes an AQuery avatar load and reveals the shadow view that the own-message path hid
	 * before loading.
	 */
	public static class AvatarCallback extends BitmapAjaxCallback {

		View	shadow	= null;

		public AvatarCallback(View shadow) {
			super();
			this.shadow = shadow;
		}

		@Override
		public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
			if (bm != null) {
				iv.setImageBitmap(bm);
			} else {
				iv.setImageResource(R.drawable.avatar_empty_small);
			}
			// The shadow is shown whether the download produced a bitmap or fell back to the
			// placeholder.
			shadow.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * View references for both layouts plus the row's reusable listeners, stored as the row view's
	 * tag.
	 */
	static class ViewHolder {
		ImageView					ivAvatarMe;
		View						ivAvatarMeOverlay;
		TextView					tvUserMe;
		TextView					tvMessageMe;
		TextView					tvLocationMe;
		View						shadowMe;
		ImageView					ivAvatarOther;
		View						ivAvatarOtherOverlay;
		TextView					tvUserOther;
		TextView					tvMessageOther;
		TextView					tvLocationOther;
		View						shadowOther;
		TextView					tvLocationOtherDot;
		TextView					tvDistanceOther;
		View						layMe;
		View						layOther;
		MentionListener				mentionListener;
		OpenProfileListener			openProfileListener;
		ImageView					sendStatusMe;
	}

	private class MentionListener implements View.OnClickListener {
		Boolean	fromScreen	= null;
		public String nick = null;

		public MentionListener(boolean fromScreen) {
			this.fromScreen = fromScreen;
		}

		@Override
		public void onClick(View v) {
			EditText etMessageActual;
			if (fromScreen == FROM_MESSAGES_NEAR) {
				etMessageActual = MessagesNearFragment.etMessageActual;
			} else {
				etMessageActual = MessagesVenueFragment.etMessageActual;
			}
			// Does nothing if that fragment's field is null or no nick has been bound yet.
			if (etMessageActual != null) {

				if (nick != null) {
					String oldMessage = etMessageActual.getText().toString();
					String addMessage = "@" + nick + " ";
					// A mention already present anywhere in the text is not added again.
					if (!oldMessage.contains(addMessage)) {
						// The text is split at the cursor; everything from the cursor to the end
						// goes after the insertion.
						int start = etMessageActual.getSelectionStart();
						int end = etMessageActual.length();

						String one = oldMessage.substring(0, start);
						String two = oldMessage.substring(start, end);

						// A separating space is prefixed unless the text before the cursor already
						// ends in one.
						if (!one.endsWith(" ")) {
							addMessage = " " + addMessage;
						}
						String newMessage = one + addMessage + two;
						// Drops a leading space and shifts start to match: in an empty box with
						// nick "ana", " @ana " becomes "@ana ", start goes from 0 to -1, and the
						// cursor lands at -1 + 6 = 5, the end of "@ana ".
						if (newMessage.charAt(0) == ' ') {
							newMessage = newMessage.substring(1, newMessage.length());
							start--;
						}

						etMessageActual.setText(newMessage);
						etMessageActual.setSelection(start + addMessage.length());
					}
				}
			}
		}
	}
}
