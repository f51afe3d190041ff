/*
 * Fills a grid of nearby users, where each cell shows a nick, an optional location and an avatar,
 * with a click overlay that opens the profile. The adapter's Integer list only sets how many cells
 * there are; the user shown in each cell is read by position from the static userList. Avatars are
 * looked up first in an LruCache keyed by grid position, then in AQuery's cache, and otherwise
 * downloaded with a placeholder shown. Each bitmap obtained is stored back into the LruCache. The
 * device user's own cell prefers the locally stored medium avatar.
 */
package com.dradaro.android.nearchat.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.dradaro.android.nearchat.R;
import com.dradaro.android.nearchat.bean.User;
import com.dradaro.android.nearchat.bean.UserList;
import com.dradaro.android.nearchat.utils.AvatarUtil;
import com.dradaro.android.nearchat.utils.OpenProfileListener;
import com.dradaro.android.nearchat.utils.PrefsManager;
import com.nhaarman.listviewanimations.ArrayAdapter;

import java.util.List;

public class UsersNearAdapter extends ArrayAdapter<Integer> {

	/**
	 * Static, so constructing another adapter replaces the list seen by every instance; it must
	 * cover every position in the Integer list.
	 */
	private static UserList			userList	= null;
	private Context					context		= null;
	private static Drawable			avatarMedium			= null;
	private static Integer			imageWidth					= null;
	private ViewHolder				holder		= null;
	private User user = null;
	private User	myUser	= null;
	private String	myNick	= null;
	
	/**
	 * Keyed by grid position, not by user.
	 */
	private LruCache<Integer, Bitmap> mMemoryCache;

	public UsersNearAdapter(final Context context, final List<Integer> objects, UserList userList) {
		super(objects);
		UsersNearAdapter.userList = userList;
		this.context = context;
		myUser = PrefsManager.loadUser(context);
		myNick = myUser.nick;
		if (avatarMedium == null) {
			avatarMedium = context.getResources().getDrawable(R.drawable.avatar_empty_medium);
		}
		if (imageWidth == null) {
			imageWidth = context.getResources().getDimensionPixelSize(R.dimen.item_avatar_gran);
		}
		
        // Maximum heap size in kilobytes
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024L);

        // The cache budget is an eighth of the maximum heap, measured in kilobytes.
        final int cacheSize = maxMemory / 8;

        // The budget is an eighth of the maximum heap in KB; a 64 MB heap gives 65536 / 8 = 8192
        // KB.
        mMemoryCache = new LruCache<Integer, Bitmap>(cacheSize) {

            // A 200x200 ARGB_8888 bitmap counts 800 * 200 / 1024 = 156 KB; integer division rounds
            // down.
            @Override
            protected int sizeOf(Integer key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The holder field is reassigned on every call, so it always refers to the cell being
		// bound.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.itemgrid_user, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.nick = (TextView) convertView.findViewById(R.id.nick);
			holder.location = (TextView) convertView.findViewById(R.id.location);
			holder.imageOverlay = convertView.findViewById(R.id.imageOverlay);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		user = userList.get(position);
		// The own cell uses the local file only when its path is non-empty; otherwise it downloads
		// using the stored own user rather than the list entry.
		if (user.nick.equals(myNick)) {
			if (myUser != null) {
				if (myUser.avatarLocalMedium != null && !myUser.avatarLocalMedium.equals("")) {
					holder.image.setImageURI(Uri.parse(myUser.avatarLocalMedium));
				} else {
					carregarImatgeInternet(holder.image, myUser, position);
				}
			} else {
				carregarImatgeInternet(holder.image, user, position);
			}
		} else {
			carregarImatgeInternet(holder.image, user, position);
		}
		holder.nick.setText(user.nick);
		// A null location hides the field; an empty string still leaves it visible.
		if (user.location != null) {
			holder.location.setText(user.location);
			holder.location.setVisibility(View.VISIBLE);
		} else {
			holder.location.setVisibility(View.GONE);
		}
		// set the listener
		holder.imageOverlay.setOnClickListener(new OpenProfileListener(context, user.nick));

		return convertView;
	}
	
	/**
	 * Users without an avatar key get the placeholder without any network request.
	 */
	private void carregarImatgeInternet(ImageView imageView, User user, final int position) {
		Bitmap b = getBitmapFromMemCache(position);
		if (b == null) {
        	AQuery aq = new AQuery(context);
        	 if (user.avatar != null && !user.avatar.equals("")) {
        		String url = AvatarUtil.getAvatarUrlByBlobKey(user.avatar, imageWidth, imageWidth);
        		b = aq.getCachedImage(url);
        		if (b != null) {
        			// IN CACHE!
        			addBitmapToMemoryCache(position, b);
        			imageView.setImageBitmap(b);
				} else {
					// NOT IN CACHE
					imageView.setImageDrawable(avatarMedium);
					// super.callback lets AQuery put the bitmap into the view, and the result is
					// then remembered under the position captured when the load started.
					aq.id(imageView).image(url, true, true, 0, R.drawable.avatar_empty_medium, new BitmapAjaxCallback() {
						@Override
						protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
							super.callback(url, iv, bm, status);
							if (bm != null) {
								addBitmapToMemoryCache(position, bm);
							}
						}
					});
				}
			} else {
				imageView.setImageDrawable(avatarMedium);
			}
		} else {
			imageView.setImageBitmap(b);
		}
	}
	
	/**
	 * Only the first bitmap stored for a position is kept; later ones are ignored.
	 */
	private void addBitmapToMemoryCache(int position, Bitmap bitmap) {
        if (getBitmapFromMemCache(position) == null) {
            mMemoryCache.put(position, bitmap);
        }
    }

    private Bitmap getBitmapFromMemCache(int position) {
        return mMemoryCache.get(position);
    }
	

	static class ViewHolder {
		ImageView	image			= null;
		TextView				nick = null;
		TextView				location = null;
		View					imageOverlay = null;
	}

}
