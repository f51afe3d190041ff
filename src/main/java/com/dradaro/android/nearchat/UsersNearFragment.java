/*
 * Shows nearby users in a grid and keeps the last list received in a static field, so a recreated
 * view can redraw it without fetching again. onCreateView either replays that list through
 * executeOk or, when GoogleLocationUtils has a last location, starts GetUsersNearTask, whose
 * result also arrives in executeOk. executeOk compares the new and stored lists by their Gson JSON
 * and rebuilds only when they differ or no adapter exists: it fills GetUserTask.CACHE, starts
 * DeleteFilesTask, refreshes MessagesNearFragment's adapter and sets a new animated adapter. The
 * `instance` and `usersAdapter` statics are public, so other classes can reach them.
 */
package com.dradaro.android.nearchat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.bugsense.trace.BugSenseHandler;
import com.dradaro.android.nearchat.adapter.UsersNearAdapter;
import com.dradaro.android.nearchat.bean.User;
import com.dradaro.android.nearchat.bean.UserList;
import com.dradaro.android.nearchat.task.DeleteFilesTask;
import com.dradaro.android.nearchat.task.GetUserTask;
import com.dradaro.android.nearchat.task.GetUsersNearTask;
import com.dradaro.android.nearchat.task.base.DradaroAsyncTask;
import com.dradaro.android.nearchat.task.base.DradaroLayoutSwitcher;
import com.dradaro.android.nearchat.task.base.DradaroRequestIDs;
import com.dradaro.android.nearchat.task.base.DradaroTaskLauncher;
import com.dradaro.android.nearchat.utils.GoogleLocationUtils;
import com.google.gson.Gson;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;

import java.util.ArrayList;
import java.util.List;

public class UsersNearFragment extends Fragment implements DradaroTaskLauncher, DradaroLayoutSwitcher {
	
	/**
	 * Static, so it outlives this fragment and is shared with any later instance.
	 */
	private static UserList lastUserList = null;
	public static UsersNearAdapter usersAdapter = null;
	GridView gridView = null;

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive.
	 */
	public static UsersNearFragment instance = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.frg_people, container, false);

				
		gridView = (GridView) view.findViewById(R.id.gridview);

		if (lastUserList != null) {
			// Clearing the adapter forces the rebuild check in executeOk to pass, since the
			// freshly inflated grid has no adapter yet.
			usersAdapter = null;
			executeOk(lastUserList, DradaroRequestIDs.REQUEST_GET_USERS_NEAR);
		} else {
			// With no known location no fetch is started here.
			if (GoogleLocationUtils.getLastLocation(getActivity()) != null) {
				GetUsersNearTask task = new GetUsersNearTask(getActivity(), this);
				task.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR);
				setLoadingLayout();
			} else {
				setLoadingLayout();
			}
		}

		return view;
	}

	@Override
	public void executeOk(Object value, Integer requestId) {

		// REQUEST_GET_USERS_NEAR carries the nearby UserList.
		if (requestId.equals(DradaroRequestIDs.REQUEST_GET_USERS_NEAR)) {

			UserList newUserList = (UserList)value;
			// Comparar se le prev con la nova

			Gson gson = new Gson();
			String jsonNewUserList = gson.toJson(newUserList);
			// Nothing stored yet means an empty string; the null check below already forces a
			// rebuild in that case.
			String jsonLastUserList = "";
			
			if (lastUserList != null) {
				jsonLastUserList = gson.toJson(lastUserList);
			}

			// Two lists with the same users and field values give identical JSON and skip the
			// rebuild; any differing field changes the JSON and rebuilds.
			if (lastUserList == null || usersAdapter == null || !jsonNewUserList.equals(jsonLastUserList)) {
				lastUserList = newUserList;

				try {

					int imageWidth = getResources().getDimensionPixelSize(R.dimen.item_avatar);
					int imageWidthBig = getResources().getDimensionPixelSize(R.dimen.item_avatar_gran);

					// Add the users to the GetUser cache
					for (User user : lastUserList) {
						// Each user is stored under the lowercase nick, so later GetUserTask
						// lookups can reuse these users.
						GetUserTask.CACHE.put(user.nick.toLowerCase(), user);
					}

					// DeleteFilesTask is only started for a non-empty list.
					if (lastUserList.size() > 0) {
						DeleteFilesTask task = new DeleteFilesTask(getActivity(), this, lastUserList, imageWidth, imageWidthBig);
						task.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR);
					}

					if (MessagesNearFragment.messageAdapter != null) {
						try {
							MessagesNearFragment.messageAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							BugSenseHandler.sendException(e);
						}
					}

					// The adapter gets the positions 0 to n-1; for three users that is [0, 1, 2].
					List<Integer> ints = new ArrayList<Integer>(lastUserList.size());
					int i = 0;
					for (User user : lastUserList) {
						ints.add(i++);
					}

					usersAdapter = new UsersNearAdapter(getActivity() , ints, lastUserList);
					
					AlphaInAnimationAdapter aplhaInAnimationAdapter = new AlphaInAnimationAdapter(usersAdapter);
					aplhaInAnimationAdapter.setAbsListView(gridView);
					gridView.setAdapter(aplhaInAnimationAdapter);

				} catch (Exception e) {
					// Any failure while rebuilding is logged and the stored list dropped, so the
					// next result rebuilds; the layout is still reset below.
					Log.e("ERROR", "Something bad happened", e);
					// Dropping the stored list makes the next result rebuild, even if it equals
					// this one.
					lastUserList = null;
				}
			}

			setNormalLayout();
		}
		// Runs for every result, whatever the request id.
		PagerActivity.gestionarLoading(getActivity());
	}

	@Override
	public void executeError(Exception e, Integer requestId) {
		// Every error is reported, whatever the request id.
		BugSenseHandler.sendException(e);
		setNormalLayout();
		PagerActivity.gestionarLoading(getActivity());
	}

	@Override
	public void setNormalLayout() {
	}

	@Override
	public void setLoadingLayout() {
	}
}
