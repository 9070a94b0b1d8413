/*
 * Runs the driver's chat screen for one ride. It gets the ride either from local driver state or,
 * when opened directly from a notification, from the server by id, and then shows its messages
 * through an adapter that draws sent and received rows with different layouts. Typed text is added
 * at once as a pending message, kept both in the shown list and in a separate pending list. When
 * the server answers, the shown list is rebuilt from the returned chat followed by whatever is
 * still pending, and a failed send marks its entry so a tap on its icon can resend it. While
 * resumed, a local new-chat broadcast triggers a full refetch, and the attachment option turns
 * directions to the ride's start into an ETA message; every request is tagged with the activity so
 * onDestroy can cancel them.
 */
package com.lantara.driver.template;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Chat;
import com.lantara.android.sdk.model.ChatMessage;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.temp.DriveSessionNoCarCompany;
import com.lantara.android.sdk.model.temp.DriverRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.model.PendingChatMessage;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LocationUtils;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.shared.widget.CircleImageView;
import com.lantara.driver.template.data.IGetRideDirectionsListener;
import com.lantara.driver.template.data.MapsDownloadTask;
import com.lantara.driver.template.driveMenu.DriveMenuActivity;
import com.lantara.driver.template.utils.DriverError;
import com.lantara.driver.template.utils.DriverUtils;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatActivity extends BaseDriveActivity implements TextWatcher {
    /**
     * Key that getMessageText reads from the RemoteInput results of the launching intent; a
     * non-null value there is sent as a message as soon as the ride has loaded.
     */
    public static final String EXTRA_VOICE_REPLY = "extra_voice_reply";

    /**
     * Constants
     */
    private static final String TAG = LogUtils.makeLogTag(ChatActivity.class);
    /**
     * Member variables
     */
    private Chat mChat;
    /**
     * Loaded in onPostCreate; sendNewMessage passes its id as the sender of each pending message,
     * so it must be set before any send.
     */
    private User mUser;
    /**
     * Required: onCreate finishes the activity when none is stored, and its id scopes the message
     * fetch in doRefreshChats.
     */
    private DriveSessionNoCarCompany mDriveSession;
    private final IntentFilter m_chatFilter = new IntentFilter("com.lantara.android.action.NEWCHAT");
    /**
     * Active only between onResume and onPause through sBroadcastManager; each matching broadcast
     * refetches the whole chat instead of appending the pushed message.
     */
    private final BroadcastReceiver m_chatPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().contentEquals("com.lantara.android.action.NEWCHAT")) {
                    // -1 when the extra is absent, which never matches the check below, so no
                    // notification is cancelled.
                    int notificationId = intent.getIntExtra("com.lantara.android.extra.NOTIFICATION_ID", -1);
                    // Only notification id 5 is cancelled, the same id that dismissNotification
                    // clears.
                    if (notificationId == 5 && m_notificationManager != null) {
                        m_notificationManager.cancel(notificationId);
                    }
                    // doRefreshChats does nothing while m_currentRide is null, so a broadcast that
                    // arrives before doGetRide answers is dropped.
                    doRefreshChats();
                }
            }
        }
    };
    /**
     * Set when the intent carries OpenedDirectly; then the Up button also starts DriveMenuActivity
     * with CLEAR_TOP.
     */
    private boolean m_openedFromNotification = false;
    /**
     * Ride id read from the launching intent on the direct-open path and passed to doGetRide.
     */
    private String m_openedDirect_objectId;
    /**
     * Ride the chat belongs to; null until it is loaded. The requests and the rider-facing views
     * all read it, so most actions check it first.
     */
    private DriverRide m_currentRide;
    private Handler mHandler = new Handler();
    private ListView mChatList;
    private ChatAdapter m_adapter;
    private EditText m_input;
    private ProgressDialog mProgressDialog;
    /**
     * The adapter's own backing list, holding server messages followed by pending ones; it must be
     * changed in place and never reassigned, or the adapter would stop seeing updates.
     */
    private List<ChatMessage> m_allMessages = new ArrayList<>();
    /**
     * Messages sent but not yet confirmed, in send order; refreshAdapter appends them after each
     * server list so they survive a rebuild, and a successful send removes only its own entry.
     */
    private List<PendingChatMessage> mPendingMessages = new ArrayList<>();
    private String name;
    private FrameLayout send;
    /**
     * Assigned in onCreate after the first requests are queued; the receiver checks it for null
     * before cancelling.
     */
    private NotificationManager m_notificationManager;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The superclass handler still runs after the menu is started, so Up keeps its normal
            // behaviour too.
            if (m_openedFromNotification) {
                Intent intent = new Intent(this, DriveMenuActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private DialogInterface.OnClickListener mOnAttachmentDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int itemIndex) {
            // Index 0 is the first entry of dr_attachment_options; any other choice does nothing.
            if (itemIndex == 0) {
                // Needs a ride, a session, a last known device location and a valid ride start
                // location; if any is missing the tap does nothing, with no message to the user.
                if (m_currentRide != null && mDriveSession != null && LocationUtils.getLastLatLng(ChatActivity.this) != null && LocationUtils
                        .isValidLatLng(m_currentRide.getStartLoc())) {
                    // The route runs from the device's last location to the ride's start location.
                    String url = getDirectionsUrl(LocationUtils.getLastLatLng(ChatActivity.this), LocationUtils.getLatLngFromList(m_currentRide
                            .getStartLoc()));
                    getMapDirections(url);
                }
            }

        }
    };

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        // count characters are about to be replaced by after new ones, so the button follows the
        // length the text will have. Clearing the field after a send arrives here with 0 and
        // disables it.
        if (charSequence.length() - count + after > 0) {
            // Typing the first letter into an empty field gives 0 - 0 + 1 = 1, so the button turns
            // on; deleting one of two letters gives 2 - 1 + 0 = 1 and it stays on.
            send.setClickable(true);
        } else {
            // Selecting "hi" and deleting it gives 2 - 2 + 0 = 0, so the button is turned off.
            send.setClickable(false);
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Cached child views of one row: sendingProgress and failedIcon are filled only for sent rows
     * and photo only for received rows, so the other fields stay null.
     */
    public static class ViewHolder {
        CircleImageView photo;
        TextView time;
        TextView message;
        ProgressBar sendingProgress;
        ImageView failedIcon;
    }

    /**
     * Draws m_allMessages with two row layouts. The view type keeps a recycled row of one layout
     * from being handed to a message of the other.
     */
    public class ChatAdapter extends ArrayAdapter<ChatMessage> {

        private final SimpleDateFormat m_formatter;

        public ChatAdapter(List<ChatMessage> chats) {
            super(ChatActivity.this, R.layout.list_item_chat_send, chats);
            m_formatter = new SimpleDateFormat("h:mm a");
        }

        /**
         * Must equal the number of distinct values getItemViewType returns, 0 and 1.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            ChatMessage currentMessage = getItem(position);

            // 0 selects the send layout for the current user's messages, 1 the receive layout for
            // everyone else.
            if (UserUtils.isCurrentUser(ChatActivity.this, currentMessage.getUser())) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChatMessage currentMessage = getItem(position);
            ViewHolder holder;
            View view = convertView;

            // A recycled convertView comes from the same view type, so it already has the layout
            // and holder fields that match this message's side.
            if (convertView == null) {
                holder = new ViewHolder();
                if (UserUtils.isCurrentUser(ChatActivity.this, currentMessage.getUser())) {
                    view = getLayoutInflater().inflate(R.layout.list_item_chat_send, parent, false);
                    holder.sendingProgress = (ProgressBar) view.findViewById(R.id.pb_chat_send);
                    holder.failedIcon = (ImageView) view.findViewById(R.id.iv_chat_send_failed);
                } else {
                    view = getLayoutInflater().inflate(R.layout.list_item_chat_receive, parent, false);
                    holder.photo = (CircleImageView) view.findViewById(R.id.iv_chat_receive_photo);
                }

                holder.time = (TextView) view.findViewById(R.id.tv_chat_time);
                holder.message = (TextView) view.findViewById(R.id.tv_chat_message);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Received rows reload the rider photo on every bind; with no rider, or with an empty
            // photo URL, the recycled image is left as it was.
            if (!UserUtils.isCurrentUser(ChatActivity.this, currentMessage.getUser())) {
                // show the rider's photo, with a placeholder while loading or on error
                if (m_currentRide.getRider() != null) {
                    User rider = m_currentRide.getRider();
                    if (!TextUtils.isEmpty(rider.getPhoto())) {
                        Glide.with(ChatActivity.this).load(rider.getPhoto()).apply(new RequestOptions().placeholder(R.drawable.ic_profile_big)
                                .error(R.drawable.ic_profile_big)).into(holder.photo);
                    }
                }
            } else {
                // reset the sent message to its default state: time shown, no progress or failure icon
                holder.sendingProgress.setVisibility(View.GONE);
                holder.failedIcon.setVisibility(View.GONE);
                holder.time.setVisibility(View.VISIBLE);
            }

            // A pending message flagged neither sending nor failed keeps the default state set
            // just above.
            if (currentMessage instanceof PendingChatMessage) {
                PendingChatMessage pendingMessage = (PendingChatMessage) currentMessage;
                if (pendingMessage.getSending()) {
                    holder.sendingProgress.setVisibility(View.VISIBLE);
                    holder.time.setVisibility(View.GONE);
                    holder.failedIcon.setVisibility(View.GONE);
                } else if (pendingMessage.getFailed()) {
                    holder.failedIcon.setVisibility(View.VISIBLE);
                    // A fresh listener is bound on each bind, so a recycled icon always refers to
                    // the message now in its row.
                    holder.failedIcon.setOnClickListener(new ChatFailedOnClickListener(pendingMessage));
                    holder.time.setVisibility(View.GONE);
                    holder.sendingProgress.setVisibility(View.GONE);
                }
            } else {
                // Server messages show their converted and formatted date; when the date is null
                // the time text is not set.
                if (currentMessage.getDate() != null) {
                    holder.time.setText(DateTimeUtils.formatTime(ChatActivity.this, DateTimeUtils.convertDate(currentMessage.getDate())));
                }
            }

            holder.message.setText(currentMessage.getMessage());

            return view;
        }
    }

    /**
     * Bound to a failed row's icon. After the user confirms, it hands the same PendingChatMessage
     * object to resendMessage, so that object's flags change in place in both lists.
     */
    public class ChatFailedOnClickListener implements View.OnClickListener {
        PendingChatMessage message;

        public ChatFailedOnClickListener(PendingChatMessage message) {
            this.message = message;
        }

        @Override
        public void onClick(View v) {
            // No dialog is shown once the activity is finishing.
            if (!isFinishing()){
                AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this)
                        .setMessage(getString(R.string.resend_message).concat(getString(R.string.symbol_question)))
                        .setPositiveButton(getString(R.string.resend_message), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resendMessage(message);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null);
                builder.show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        // A stored drive session is required; without one the screen closes before the list and
        // inputs are wired.
        mDriveSession = DriverUtils.getDriveSession(this);

        if (mDriveSession == null) {
            finish();
            return;
        }

        // Two start paths: a direct open loads the ride from the server by id and takes the
        // messages from it, while a normal open uses the locally stored ride and fetches the
        // messages separately.
        if (getIntent().getBooleanExtra("OpenedDirectly", false)) {
            m_openedFromNotification = true;
            m_openedDirect_objectId = getIntent().getStringExtra("com.lantara.android.extra.RIDE_ID");
            // The response is handled later and uses m_adapter, which is created further down in
            // this method.
            doGetRide(m_openedDirect_objectId);
        } else {
            m_currentRide = DriverUtils.getRide(this);
            if (m_currentRide == null) {
                finish();
                return;
            }
            // Queued now, but the Volley response is delivered later on the main thread, after the
            // adapter below exists.
            doRefreshChats();
            setTitlebar();
            setOneWayNotification();
        }

        m_notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mChatList = (ListView) findViewById(R.id.lv_chat);
        // The adapter wraps m_allMessages itself, so changes made in place and followed by
        // notifyDataSetChanged refresh the list.
        m_adapter = new ChatAdapter(m_allMessages);
        mChatList.setAdapter(m_adapter);

        send = (FrameLayout) findViewById(R.id.fl_chat_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // m_input is assigned further down in onCreate, but this runs only on a click,
                // after onCreate has returned.
                sendNewMessage(m_input.getText().toString());
                m_input.setText("");
            }
        });

        // Starts disabled because the field is empty; beforeTextChanged turns it on once text is
        // entered.
        send.setClickable(false);
        send.requestFocus();

        FrameLayout attachmentSend = (FrameLayout) findViewById(R.id.fl_attachment_send);
        attachmentSend.setVisibility(View.VISIBLE);
        attachmentSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachmentOptionsDialog();
            }
        });

        m_input = (EditText) findViewById(R.id.et_chat);
        m_input.addTextChangedListener(this);

        setToolbarBack();
    }

    /**
     * Choices are handled by mOnAttachmentDialogClickListener, which acts only on the first
     * option.
     */
    private void showAttachmentOptionsDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.send_attachment))
                .setItems(getResources().getStringArray(R.array.dr_attachment_options), mOnAttachmentDialogClickListener)
                .show();
    }

    /**
     * Left empty: a ride action reported by the base activity changes nothing on this screen.
     */
    @Override
    protected void notifyRideActionTaken() {
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Loaded after onCreate; on the direct-open path sendNewMessage is reached only from a
        // network response, which arrives after this point.
        mUser = UserUtils.getUser(this);
    }

    /**
     * Sets the title for the activity to the current customer's name
     */
    private void setTitlebar() {
        // The default title stays when the ride, the rider or the first name is missing.
        if (m_currentRide != null) {
            if (m_currentRide.getRider() != null) {
                User rider = m_currentRide.getRider();
                if (rider.getFirstName() != null) {
                    setTitle("Chat with " + rider.getFirstName());
                }
            }
        }
    }

    /**
     * Fetches the latest chat messages for the current ride from the server
     */
    private void doRefreshChats() {
        // Does nothing without a ride, for example while doGetRide is still pending.
        if (m_currentRide != null && mDriveSession != null) {
            // The session is checked first, and the access token is read only inside the callback,
            // once it is known to be valid.
            SessionUtils.validateSession(this, new SessionUtils.Callback() {
                @Override
                public void onSessionValid() {
                    String accessToken = SessionUtils.getAccessToken(ChatActivity.this);
                    VolleyHelper.getInstance(ChatActivity.this).addToRequestQueue(RequestHelper.getInstance(ChatActivity.this)
                            .BuildGetMessagesDriverRequest(accessToken, m_currentRide.getId(), mDriveSession.getId(), new Response
                                    .Listener<Chat>() {
                                @Override
                                public void onResponse(Chat chat) {
                                    if (!isFinishing()) {
                                        mChat = chat;
                                        // The reply replaces the shown list, and messages still
                                        // pending are kept after it.
                                        refreshAdapter(mChat.getMessages());
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (!isFinishing()) {
                                        ErrorHelper.handleError(ChatActivity.this, error, new DriverError());
                                    }
                                }
                            }).setTag(ChatActivity.this));
                }
            });
        }
    }

    /**
     * Gets the current ride from the server
     */
    private void doGetRide(final String rideId) {
        SessionUtils.validateSession(this, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                String accessToken = SessionUtils.getAccessToken(ChatActivity.this);
                VolleyHelper.getInstance(ChatActivity.this).addToRequestQueue(RequestHelper.getInstance(ChatActivity.this).BuildGetDriverRideRequest
                        (accessToken, rideId, new Response.Listener<DriverRide>() {
                            @Override
                            public void onResponse(DriverRide currentRide) {
                                if (!isFinishing()) {
                                    m_currentRide = currentRide;
                                    // Messages come from the accepted driver's chat, not from a
                                    // separate fetch; a ride without them closes the screen.
                                    if (m_currentRide.getAcceptedDriver().getChat() != null && m_currentRide.getAcceptedDriver().getChat()
                                            .getMessages() != null) {
                                        // addAll is used instead of refreshAdapter, so the list
                                        // holds only server messages here, and a reply sent next
                                        // is added after them.
                                        m_allMessages.addAll(currentRide.getAcceptedDriver().getChat().getMessages());
                                        updateChat();
                                        setTitlebar();
                                        setOneWayNotification();
                                        // A reply entered from the notification arrives in the
                                        // launching intent. It is sent only now, because
                                        // sendNewMessage needs m_currentRide, and notification 5
                                        // is cancelled once the reply is queued.
                                        CharSequence messageText = getMessageText(getIntent());
                                        if (messageText != null) {
                                            sendNewMessage(messageText.toString());
                                            dismissNotification();
                                        }
                                    } else {
                                        finish();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (!isFinishing()) {
                                    ErrorHelper.handleError(ChatActivity.this, error, new DriverError());
                                }
                            }
                        }).setTag(ChatActivity.this));
            }
        });
    }

    /**
     * Displays the one-way notice when the rider's type is not 0
     */
    private void setOneWayNotification() {
        TextView oneWayNotification = (TextView) findViewById(R.id.chat_textview_one_way);
        // The notice is also hidden when the ride or the rider is missing.
        if (m_currentRide != null && m_currentRide.getRider() != null && m_currentRide.getRider().getType() != 0) {
            oneWayNotification.setVisibility(View.VISIBLE);
        } else {
            oneWayNotification.setVisibility(View.GONE);
        }
    }

    /**
     * Dismiss the notification from the tray
     */
    private void dismissNotification() {
        NotificationManagerCompat.from(this).cancel(5);
    }

    /**
     * Update the adapter to show the new messages
     */
    private void updateChat() {
        m_adapter.notifyDataSetChanged();
    }

    //region Refresh Broadcast
    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so new-chat broadcasts are handled only while the
        // screen is in front.
        sBroadcastManager.registerReceiver(m_chatPushReceiver, m_chatFilter);
    }

    @Override
    public void onPause() {
        // Unregister since the activity is not visible
        sBroadcastManager.unregisterReceiver(m_chatPushReceiver);
        super.onPause();
    }

    //endregion

    /**
     * Try to resend a message that failed to send previously
     */
    protected void resendMessage(final PendingChatMessage pendingMessage) {
        // Without a ride nothing changes, and the message stays marked failed.
        if (m_currentRide != null) {
            // Back to sending, so the retry icon gives way to the progress while the resend runs.
            pendingMessage.setFailed(false);
            pendingMessage.setSending(true);
            m_adapter.notifyDataSetChanged();
            // resend the message
            SessionUtils.validateSession(this, new SessionUtils.Callback() {
                @Override
                public void onSessionValid() {
                    String accessToken = SessionUtils.getAccessToken(ChatActivity.this);
                    // Resends the stored text; the same object stays in both lists and leaves
                    // mPendingMessages only on success.
                    String message = pendingMessage.getMessage();
                    VolleyHelper.getInstance(ChatActivity.this).addToRequestQueue(RequestHelper.getInstance(ChatActivity.this)
                            .BuildMessageRiderRequest(accessToken, m_currentRide.getId(), message, new Response
                                    .Listener<Chat>() {
                                @Override
                                public void onResponse(Chat chat) {
                                    if (!isFinishing()) {
                                        mChat = chat;
                                        // Removing it before refreshAdapter keeps the confirmed
                                        // message from appearing twice, once from the server list
                                        // and once as pending.
                                        mPendingMessages.remove(pendingMessage);
                                        refreshAdapter(mChat.getMessages());
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (!isFinishing()) {
                                        ErrorHelper.handleError(ChatActivity.this, error, new DriverError());
                                        // The flags go back to failed so the retry icon shows
                                        // again, and another resend can be started from it.
                                        pendingMessage.setSending(false);
                                        pendingMessage.setFailed(true);
                                        m_adapter.notifyDataSetChanged();
                                    }
                                }
                            }).setTag(ChatActivity.this));
                }
            });
        }
    }

    /**
     * Sends a new message to the server
     *
     * @param message The message to send to the customer
     */
    private void sendNewMessage(final String message) {
        if (m_currentRide != null) {
            // The message is shown at once, and it is also kept in mPendingMessages so that a
            // refresh arriving before this reply keeps it on screen.
            final PendingChatMessage pending = new PendingChatMessage(message, mUser.getId());
            m_allMessages.add(pending);
            mPendingMessages.add(pending);
            m_adapter.notifyDataSetChanged();
            SessionUtils.validateSession(this, new SessionUtils.Callback() {
                @Override
                public void onSessionValid() {
                    String accessToken = SessionUtils.getAccessToken(ChatActivity.this);
                    VolleyHelper.getInstance(ChatActivity.this).addToRequestQueue(RequestHelper.getInstance(ChatActivity.this)
                            .BuildMessageRiderRequest(accessToken, m_currentRide.getId(), message, new Response.Listener<Chat>() {
                                @Override
                                public void onResponse(Chat chat) {
                                    mChat = chat;
                                    // Only this entry is removed, so other messages still in
                                    // flight stay pending after the rebuild.
                                    mPendingMessages.remove(pending);
                                    refreshAdapter(mChat.getMessages());
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    ErrorHelper.handleError(ChatActivity.this, error, new DriverError());
                                    // The entry stays in both lists flagged failed, so later
                                    // refreshes keep it with its retry icon.
                                    pending.setSending(false);
                                    pending.setFailed(true);
                                    m_adapter.notifyDataSetChanged();
                                }
                            }).setTag(ChatActivity.this));
                }
            });

        }
    }

    /**
     * Updates the chat adapter to show the new message
     */
    private void refreshAdapter(List<ChatMessage> messages) {
        // Rebuilds the list in place: server messages in server order, then every still-pending
        // one. Example: the server returns [a, b] while c is pending, giving [a, b, c].
        m_allMessages.clear();
        m_allMessages.addAll(messages);
        m_allMessages.addAll(mPendingMessages);
        m_adapter.notifyDataSetChanged();
    }

    /**
     * Build a Google Maps url for fetching driving directions between two points
     *
     * @param origin      Starting location
     * @param destination Ending location
     * @return Driving directions url
     */
    private String getDirectionsUrl(LatLng origin, LatLng destination) {

        // Origin of route
        String str_origin = "origin=" + origin.latitude + "," + origin.longitude;

        // Destination of route
        String str_dest = "destination=" + destination.latitude + "," + destination.longitude;

        // Sensor enabled
        String sensor = "sensor=false";

        // Building the parameters to the web service
        String parameters = str_origin + "&" + str_dest + "&" + sensor;

        // Output format
        String output = "json";

        // Building the url to the web service
        return "https://maps.googleapis.com/maps/api/directions/" + output + "?" + parameters;
    }

    /**
     * Calculates driving directions to the customer and sends the ETA as a message.
     */
    private void getMapDirections(String url) {
        // The progress dialog blocks input until the directions task reports back.
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();
        // MapsDownloadTask fetches the URL and reports distance and duration as strings, among
        // other values.
        new MapsDownloadTask(new IGetRideDirectionsListener() {
            @Override
            public void GetRideDirectionsComplete(ArrayList<LatLng> latLngs, String date, String browserUrl, String distance, String duration) {
                if (!isFinishing()) {
                    // Dismissed before the values are checked, so it also closes when they are
                    // missing.
                    mProgressDialog.dismiss();
                    if (!TextUtils.isEmpty(distance) && !TextUtils.isEmpty(duration)) {
                        // duration is treated as seconds: "600" gives now + 600000 ms, ten minutes
                        // ahead.
                        Date eta = new Date((System.currentTimeMillis() + Integer.parseInt(duration) * 1000));
                        String formattedEta = DateTimeUtils.formatTime(ChatActivity.this, eta);
                        // The ETA is sent as an ordinary chat message, so it goes through the same
                        // pending and resend path as typed text.
                        String etaString = getString(R.string.eta_message, formattedEta, distance);
                        sendNewMessage(etaString);
                    } else {
                        Toast.makeText(ChatActivity.this, getString(R.string.error_getting_eta), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }).execute(url);
    }

    /**
     * Cancel any api calls
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Every request here is tagged with this activity. cancelAll drops them once the screen is
        // gone; a stopped screen still gets its answers, so a message sending then is settled.
        if (VolleyHelper.getInstance(this).getRequestQueue() != null) {
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
        }
    }

    /**
     * Get the text of the voice response if the customer used a voice reply
     */
    private CharSequence getMessageText(Intent intent) {
        // Returns null when the intent carries no RemoteInput results; getCharSequence also
        // returns null when the bundle lacks the key.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence(EXTRA_VOICE_REPLY);
        }
        return null;
    }
}
