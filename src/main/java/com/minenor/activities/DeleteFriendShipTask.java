/*
 * Removes a friendship on the server in the background, then reports the outcome with a toast on
 * the main thread. On success it also deletes the local conversation, its messages and the friend
 * row. The chat screen is closed afterwards, so the context must be a ChatActivity for the cast in
 * onResponse.
 */
package com.minenor.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.minenor.R;
import com.minenor.managers.RequestManager;
import com.minenor.sql.table.ConversationTable;
import com.minenor.sql.table.FriendTable;
import com.minenor.sql.table.MessageTable;
import com.minenor.util.PreferencesHelper;

import org.json.JSONObject;

class DeleteFriendShipTask extends AsyncTask<Void, Void, JSONObject> {

	String id;
	Context context;

	public DeleteFriendShipTask(Context context, String id) {
		this.context = context;
		this.id = id;
	}

	public void onResponse(JSONObject object) {
		String success = object.optString("success", null);
		String message = object.optString("message", null);
		// Either field matching counts as success; otherwise the error toast shows, yet the chat
		// screen is still closed below.
		if ("OK".equals(success) || "friendship removed".equals(message)) {
			Toast.makeText(this.context,
					this.context.getString(R.string.deleted), Toast.LENGTH_SHORT)
					.show();
			deleteChatWithThisFriend();
			deleteFriend();
		} else {
			Toast.makeText(
					this.context,
					this.context.getString(R.string.error_during_operation),
					Toast.LENGTH_SHORT).show();
		}
		((ChatActivity) context).finish();
	}

	private void deleteChatWithThisFriend() {
		String idUser = PreferencesHelper.readString(this.context, "_id", "");
		// The room key is the stored user id followed by the friend id, for example "u1" and "f9"
		// give "u1f9"; both the conversation and its messages are deleted under that key.
		String idRoom = idUser + id;

		ConversationTable conversationTable = new ConversationTable();
		conversationTable.deleteConversation(idRoom);

		MessageTable messageTable = new MessageTable();
		messageTable.deleteConversationMessages(idRoom);

	}

	private void deleteFriend() {
		FriendTable table = new FriendTable();
		table.deleteSingleRow(this.id);
	}

	public void onErrorResponse() {
		Toast.makeText(this.context,
				this.context.getString(R.string.error_during_operation),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		return RequestManager.getInstance().deleteFriend(this.id);
	}

	@Override
	protected void onPostExecute(JSONObject jsonObject) {
		super.onPostExecute(jsonObject);
		// An empty JSON object counts as failure and only shows the error toast, leaving the chat
		// screen open.
		if (jsonObject.length() > 0)
			onResponse(jsonObject);
		else
			onErrorResponse();
	}

}
