package com.torderio.android.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.app.Fragment;
import android.app.FragmentTransaction;
import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.item.ChatItem;
import com.torderio.android.chat.item.DateHeaderItem;
import com.torderio.android.chat.item.ImageMessageItem;
import com.torderio.android.chat.item.NoticeItem;
import com.torderio.android.chat.item.SeenMessageItem;
import com.torderio.android.chat.item.StickerMessageItem;
import com.torderio.android.chat.item.TextMessageItem;
import com.torderio.android.chat.item.VoiceMessageItem;
import com.torderio.android.chat.model.Alias;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.Subscription;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.model.UserEntity;
import com.torderio.android.chat.model.VoiceMessage;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.chat.mqtt.MainBroadcastReceiver;
import com.torderio.android.chat.mqtt.MessageFactory;
import com.torderio.android.chat.ui.CameraFragment;
import com.torderio.android.chat.ui.PhotoPickerFragment;
import com.torderio.android.chat.ui.PopupMenuWindow;
import com.torderio.android.chat.ui.StickerPickerFragment;
import com.torderio.android.chat.ui.adapter.ChatListAdapter;
import com.torderio.android.chat.util.ColorUtil;
import com.torderio.android.chat.widget.ConversationListView;
import com.torderio.android.chat.widget.ConversationScrollListener;
import com.torderio.android.chat.widget.MessageListListener;
import com.torderio.android.core.BaseFragment;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.network.ApiClient;
import com.torderio.android.core.network.RequestQueueHolder;
import bolts.Continuation;
import bolts.Task;
import bolts.Capture;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DisplayUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.torderio.android.core.util.Session;
import com.torderio.android.core.util.StorageUtils;
import com.torderio.android.core.util.ViewUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat screen fragment. Text changes switch the action button between like and send, clicks drive
 * the header and bottom-bar buttons, touch events implement hold-to-record voice, and the scroll
 * listener's loadMore pages in older history.
 */
public class ConversationFragment extends BaseFragment
	implements TextWatcher, View.OnClickListener, View.OnTouchListener, MessageListListener,
	ConversationScrollListener.ScrollLoadListener {
	
	/**
	 * Also used as the Volley request tag for every ApiClient call, and passed to sticker items.
	 */
	static final String TAG = ConversationFragment.class.getSimpleName();
	
	private static final String BACKGROUND_COLOR = "#f4f4f6";
	
	private static final String DIVIDER_COLOR = "#e8eaf1";
	
	private ImageView menuCloseButton;
	
	private ImageView infoButton;
	
	private ImageView textColorButton;
	
	EditText inputEditText;
	
	ImageView sendLikeIcon;
	
	RelativeLayout sendLikeButton;
	
	private RelativeLayout keyboardButton;
	
	private RelativeLayout photoButton;
	
	private RelativeLayout stickerButton;
	
	private RelativeLayout cameraButton;
	
	private RelativeLayout voiceButton;
	
	private RelativeLayout textColorContainer;
	
	private View headerDivider;
	
	ConversationListView messageListView;
	
	ProgressBar loadingProgress;
	
	ProgressBar loadMoreProgress;
	
	ChatListAdapter adapter;
	
	/**
	 * Backing list for the adapter, also handed to the list view. Outgoing rows are appended,
	 * older history pages are inserted at the front, and each change is followed by
	 * notifyDataSetChanged.
	 */
	List<ChatItem> items = new ArrayList<ChatItem>();

	TopicEntity topic;

	private ApiClient apiClient;
	
	/**
	 * Sent unchanged with every history request.
	 */
	private String pendingRequestId = "";
	
	/**
	 * Set by loadMore. When the database returns no rows, this flag decides whether the network is
	 * asked for older messages or for the latest ones. It also decides whether an empty page
	 * detaches the scroll listener.
	 */
	boolean loadingMore = false;
	
	/**
	 * Id of the oldest message known here. It is the lower cursor sent when asking the network for
	 * older history.
	 */
	private String beforeMessageId = "";
	
	/**
	 * Id of the newest message known to come after the local rows. It is the upper cursor for
	 * fetching newer history.
	 */
	String afterMessageId = "";
	
	/**
	 * Sender of the previously merged message inside addMessages, so a date header is inserted
	 * only where the sender changes.
	 */
	private String lastFromUserId = "";

	/**
	 * Alias id or user id of whoever sent the bottom-most message. It decides whether a new row
	 * gets an avatar and a date header, and whether the action button shows like or send.
	 */
	String lastSenderId = "";

	List<UserEntity> topicUsers;

	String myUserId;
	
	/**
	 * Alias id under which the current user speaks in this topic. When it is null, messages are
	 * sent and matched as the plain user.
	 */
	String myAliasId;

	String topicId;

	private String userId;

	/**
	 * Working buffer for addMessages. It is filled from the incoming batch and cleared before that
	 * method returns.
	 */
	private List<Message> pendingMessages = new ArrayList<Message>();
	
	/**
	 * Index in items where addMessages puts its next row. It starts at 0 to prepend an older page,
	 * or at dbMessageCount for subscribed batches, and is reset to 0 after each batch.
	 */
	private int insertPosition = 0;
	
	/**
	 * Size of the last page read from the database. Network rows in a subscribed batch are
	 * inserted at this index, after those rows.
	 */
	private int dbMessageCount = 0;
	
	/**
	 * Becomes true once the topic is known. Taps on the send or like button are ignored until
	 * then.
	 */
	volatile boolean topicReady = false;
	
	/**
	 * Row offset for database history paging. It grows by 20 on every loadMore.
	 */
	int loadOffset = 0;
	
	ConversationManager conversationManager;

	Session settings;

	private int textColor;
	
	private MainBroadcastReceiver messageReceiver;
	
	/**
	 * Guards registerMessageReceiver so the receiver is registered at most once.
	 */
	private boolean receiverRegistered = false;
	
	/**
	 * Recording length in whole seconds, worked out from voiceStartTime and voiceEndTime.
	 */
	private long voiceLength = 0;
	
	private long voiceStartTime = 0;
	
	private long voiceEndTime = 0;
	
	/**
	 * Local file the current or last recording is written to. A voice message's URL points here
	 * until the upload replaces it.
	 */
	String voiceFilePath = "";
	
	/**
	 * Non-null only while a recording is running. startRecording and stopRecording use null to
	 * mean idle.
	 */
	private MediaRecorder recorder = null;
	
	private TelephonyManager telephonyManager;
	
	/**
	 * Partial wake lock that is held only while the recorder is running.
	 */
	private PowerManager.WakeLock wakeLock;
	
	private InputMethodManager inputMethodManager;
	
	/**
	 * The single "seen by" row kept at the end of the list. It is replaced on each update.
	 */
	SeenMessageItem seenMessageItem;
	
	DaoManager daoManager;
	
	/**
	 * Soft input mode read at creation time. showKeyboard uses it to choose between forcing and
	 * merely requesting the keyboard.
	 */
	private int inputMode;
	
	/**
	 * The other participant, chosen in applyTopicUsers. It stays null until the topic users have
	 * loaded, and the info button depends on it.
	 */
	private UserEntity partnerUser;
	
	/**
	 * Users reported as having seen the conversation. Each id is kept once.
	 */
	List<String> seenUserIds = new ArrayList<String>();

	Activity activity;

	/**
	 * Registers with EventBus so the onEventMainThread handlers below receive events. onDestroy
	 * undoes this.
	 */
	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		
		this.activity = activity;
		EventBus.getDefault().register(this);
	}
	
	/**
	 * The bundle is expected to carry "topicId", or else "userId" or "aliasId". onActivityCreated
	 * reads these keys to pick how the topic is resolved.
	 */
	public static ConversationFragment newInstance(Bundle args) {
		ConversationFragment f = new ConversationFragment();
		f.setArguments(args);

		return f;
	}

	/**
	 * Builds the screen in code. It reads daoManager and settings, so it needs onCreate to have
	 * run first. The close and info buttons sit at the top with a divider under them, the control
	 * bar is pinned to the bottom, the editor sits above the control bar, and the message area is
	 * stretched between the header divider and the editor divider. headerContainer is added last,
	 * so it draws over the other views.
	 */
	@Override
	protected final View buildView() {
		// Converts the fixed dp sizes to pixels once, so every button and icon on the screen
		// shares the same dimensions.
		int headerFooterHeight = DisplayUtils.dpToPx(context, 48f);
		int buttonHeight = DisplayUtils.dpToPx(context, 36f);
		int buttonIconSize = DisplayUtils.dpToPx(context, 28f);
		int buttonPadding = DisplayUtils.dpToPx(context, 8f);
		
		RelativeLayout rootView = new RelativeLayout(context);
		rootView.setBackgroundColor(Color.parseColor(BACKGROUND_COLOR));
		rootView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		menuCloseButton = new ImageView(context);
		ViewUtils.generateId(menuCloseButton);
		ViewUtils.setImage(menuCloseButton, daoManager, "btn_menu_close.png");
		
		RelativeLayout.LayoutParams menuCloseParams = new RelativeLayout.LayoutParams(headerFooterHeight, buttonHeight);
		menuCloseParams.setMargins(buttonPadding, buttonPadding, 0, 0);
		menuCloseButton.setLayoutParams(menuCloseParams);
		menuCloseButton.setClickable(true);
		menuCloseButton.setOnClickListener(this);
		
		infoButton = new ImageView(context);
		ViewUtils.generateId(infoButton);
		ViewUtils.setImage(infoButton, daoManager, "btn_menu_info.png");
		
		RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(headerFooterHeight, buttonHeight);
		infoParams.setMargins(0, buttonPadding, buttonPadding, 0);
		infoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		infoButton.setLayoutParams(infoParams);
		infoButton.setClickable(true);
		infoButton.setOnClickListener(this);
		
		headerDivider = new View(context);
		ViewUtils.generateId(headerDivider);
		headerDivider.setBackgroundColor(Color.parseColor(DIVIDER_COLOR));
		RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				DisplayUtils.dpToPx(context, 1f));
		dividerParams.setMargins(0, buttonPadding, 0, 0);
		// The header divider is anchored under the close button, and the content area is anchored
		// under this divider.
		dividerParams.addRule(RelativeLayout.BELOW, menuCloseButton.getId());
		headerDivider.setLayoutParams(dividerParams);
		
		// header container
		headerContainer = new RelativeLayout(context);
		RelativeLayout.LayoutParams headerContainerParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				buttonIconSize);
		headerContainerParams.addRule(RelativeLayout.BELOW, headerDivider.getId());
		headerContainer.setLayoutParams(headerContainerParams);
		headerTitle = new TextView(context);
		RelativeLayout.LayoutParams headerTitleParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		headerTitleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		headerTitle.setLayoutParams(headerTitleParams);
		headerTitle.setTextColor(ColorUtil.fromHex("ffffff"));
		headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		headerContainer.addView(headerTitle);
		headerContainer.setVisibility(View.VISIBLE);
		
		// controls container
		LinearLayout controlsContainer = new LinearLayout(context);
		ViewUtils.generateId(controlsContainer);
		controlsContainer.setBackgroundColor(Color.WHITE);
		controlsContainer.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams controlsContainerParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		controlsContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		controlsContainer.setLayoutParams(controlsContainerParams);
		
		// keyboard button
		keyboardButton = new RelativeLayout(context);
		// Zero width with weight 1 makes the control buttons split the bar's width equally.
		keyboardButton.setLayoutParams(new LinearLayout.LayoutParams(
				0,
				buttonHeight,
				1));
		ViewUtils.setBackground(keyboardButton, AppUtils.createPressedBackground(Color.parseColor("#88C4EEFD")));
		ImageView keyboardIcon = new ImageView(context);
		ViewUtils.setImage(keyboardIcon, daoManager, "ic_chat_keyboard.png");
		RelativeLayout.LayoutParams keyboardIconParams = new RelativeLayout.LayoutParams(
				buttonIconSize,
				buttonIconSize);
		keyboardIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		keyboardIcon.setLayoutParams(keyboardIconParams);
		keyboardButton.setClickable(true);
		keyboardButton.setOnClickListener(this);
		keyboardButton.addView(keyboardIcon);
		
		stickerButton = new RelativeLayout(context);
		stickerButton.setLayoutParams(new LinearLayout.LayoutParams(
				0,
				buttonHeight,
				1));
		ViewUtils.setBackground(stickerButton, AppUtils.createPressedBackground(Color.parseColor("#88C4EEFD")));
		ImageView stickerIcon = new ImageView(context);
		ViewUtils.setImage(stickerIcon, daoManager, "com_torderio_ic_sticker.png");
		RelativeLayout.LayoutParams stickerIconParams = new RelativeLayout.LayoutParams(
				buttonIconSize,
				buttonIconSize);
		stickerIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		stickerIcon.setLayoutParams(stickerIconParams);
		stickerButton.addView(stickerIcon);
		stickerButton.setClickable(true);
		stickerButton.setOnClickListener(this);
		
		photoButton = new RelativeLayout(context);
		photoButton.setLayoutParams(new LinearLayout.LayoutParams(
				0,
				buttonHeight,
				1));
		ViewUtils.setBackground(photoButton, AppUtils.createPressedBackground(Color.parseColor("#88C4EEFD")));
		ImageView gallaryIcon = new ImageView(context);
		ViewUtils.setImage(gallaryIcon, daoManager, "com_torderio_ic_photo.png");
		RelativeLayout.LayoutParams gallaryIconParams = new RelativeLayout.LayoutParams(
				buttonIconSize,
				buttonIconSize);
		gallaryIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		gallaryIcon.setLayoutParams(gallaryIconParams);
		photoButton.addView(gallaryIcon);
		photoButton.setClickable(true);
		photoButton.setOnClickListener(this);
		
		cameraButton = new RelativeLayout(context);
		cameraButton.setLayoutParams(new LinearLayout.LayoutParams(
				0,
				buttonHeight,
				1));
		ViewUtils.setBackground(cameraButton, AppUtils.createPressedBackground(Color.parseColor("#88C4EEFD")));
		ImageView cameraIcon = new ImageView(context);
		ViewUtils.setImage(cameraIcon, daoManager, "com_torderio_ic_camera.png");
		RelativeLayout.LayoutParams cameraIconParams = new RelativeLayout.LayoutParams(
				buttonIconSize,
				buttonIconSize);
		cameraIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		cameraIcon.setLayoutParams(cameraIconParams);
		cameraButton.addView(cameraIcon);
		cameraButton.setClickable(true);
		cameraButton.setOnClickListener(this);
		
		voiceButton = new RelativeLayout(context);
		voiceButton.setLayoutParams(new LinearLayout.LayoutParams(
				0,
				buttonHeight,
				1));
		ViewUtils.setBackground(voiceButton, AppUtils.createPressedBackground(Color.parseColor("#88C4EEFD")));
		ImageView voiceIcon = new ImageView(context);
		ViewUtils.setImage(voiceIcon, daoManager, "com_torderio_ic_voice.png");
		RelativeLayout.LayoutParams voiceIconParams = new RelativeLayout.LayoutParams(
				buttonIconSize,
				buttonIconSize);
		voiceIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		voiceIcon.setLayoutParams(voiceIconParams);
		voiceButton.addView(voiceIcon);
		voiceButton.setClickable(true);
		// Uses a touch listener instead of a click listener because recording has to span the
		// press and the release.
		voiceButton.setOnTouchListener(this);
		
		controlsContainer.addView(keyboardButton);
		controlsContainer.addView(stickerButton);
		controlsContainer.addView(photoButton);
		// When resourceSource is 1 the camera button is left out, so four buttons share the bar
		// instead of five.
		if (TordeRioSDK.resourceSource != 1) {
			controlsContainer.addView(cameraButton);
		}
		controlsContainer.addView(voiceButton);
		
		// editor container
		LinearLayout editorContainer = new LinearLayout(context);
		ViewUtils.generateId(editorContainer);
		editorContainer.setBackgroundColor(Color.WHITE);
		editorContainer.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams editorContainerParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		editorContainerParams.addRule(RelativeLayout.ABOVE, controlsContainer.getId());
		editorContainer.setLayoutParams(editorContainerParams);

		// text color
		textColorContainer = new RelativeLayout(context);
		textColorContainer.setLayoutParams(new LinearLayout.LayoutParams(
				headerFooterHeight,
				buttonHeight));
		ViewUtils.setBackground(textColorContainer, AppUtils.createPressedBackground(Color.parseColor("#88C4EEFD")));
		textColorButton = new ImageView(context);
		ViewUtils.setImage(textColorButton, daoManager, "com_torderio_ic_chat_text_black.png");
		RelativeLayout.LayoutParams textColorParams = new RelativeLayout.LayoutParams(
				buttonIconSize,
				buttonIconSize);
		textColorParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		textColorButton.setLayoutParams(textColorParams);
		textColorContainer.addView(textColorButton);
		textColorContainer.setClickable(true);
		textColorContainer.setOnClickListener(this);

		inputEditText = new EditText(context);
		ViewUtils.setBackground(inputEditText, null);
		inputEditText.setTextColor(Color.BLACK);
		inputEditText.setTextSize(13);
		inputEditText.setHint(daoManager.getStringByKey("write_a_message", language));
		inputEditText.setHintTextColor(Color.parseColor("#d8d8d8"));
		inputEditText.setGravity(Gravity.CLIP_VERTICAL);
		inputEditText.setLayoutParams(new LinearLayout.LayoutParams(
				0,
				buttonHeight,
				1));
		inputEditText.addTextChangedListener(this);
		// Stays disabled until handleSendResponse enables it after the first history response.
		inputEditText.setEnabled(false);
		
		// send button
		sendLikeButton = new RelativeLayout(context);
		sendLikeButton.setLayoutParams(new LinearLayout.LayoutParams(
				headerFooterHeight,
				buttonHeight));
		AppUtils.setupButton(sendLikeButton);
		ViewUtils.setBackground(sendLikeButton, AppUtils.createPressedBackground(Color.parseColor("#88C4EEFD")));
		sendLikeIcon = new ImageView(context);
		ViewUtils.setImage(sendLikeIcon, daoManager, "ic_chat_like.png");
		RelativeLayout.LayoutParams likeIconParams = new RelativeLayout.LayoutParams(
				buttonIconSize,
				buttonIconSize);
		likeIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		sendLikeIcon.setLayoutParams(likeIconParams);
		// The content description doubles as the button's mode, "like" or "send". onClick reads
		// it, and afterTextChanged, addMessages and handleIncomingMessage change it.
		sendLikeButton.setContentDescription("like");
		sendLikeButton.addView(sendLikeIcon);
		sendLikeButton.setClickable(true);
		sendLikeButton.setOnClickListener(this);
		
		editorContainer.addView(textColorContainer);
		editorContainer.addView(inputEditText);
		editorContainer.addView(sendLikeButton);
		
		View editorDivider = new View(context);
		ViewUtils.generateId(editorDivider);
		editorDivider.setBackgroundColor(Color.parseColor(DIVIDER_COLOR));
		RelativeLayout.LayoutParams editorDividerParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				DisplayUtils.dpToPx(context, 1f));
		editorDividerParams.addRule(RelativeLayout.ABOVE, editorContainer.getId());
		editorDivider.setLayoutParams(editorDividerParams);
		
		RelativeLayout contentContainer = new RelativeLayout(context);
		contentContainer.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams contentContainerParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		contentContainerParams.addRule(RelativeLayout.BELOW, headerDivider.getId());
		contentContainerParams.addRule(RelativeLayout.ABOVE, editorDivider.getId());
		contentContainer.setLayoutParams(contentContainerParams);
		
		// Large centred spinner shown until the first history response arrives.
		loadingProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		loadingProgress.setIndeterminate(true);
		RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(
				DisplayUtils.dpToPx(context, 24f),
				DisplayUtils.dpToPx(context, 24f));
		loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadingProgress.setLayoutParams(loadingParams);
		loadingProgress.setVisibility(View.VISIBLE);
		
		RelativeLayout loadMoreContainer = new RelativeLayout(context);
		loadMoreContainer.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		loadMoreProgress = new ProgressBar(context);
		RelativeLayout.LayoutParams loadMoreProgressParams = new RelativeLayout.LayoutParams(
				DisplayUtils.dpToPx(context, 14),
				DisplayUtils.dpToPx(context, 14));
		loadMoreProgressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		loadMoreProgressParams.topMargin = DisplayUtils.dpToPx(context, 2);
		loadMoreProgressParams.bottomMargin = DisplayUtils.dpToPx(context, 2);
		loadMoreProgress.setLayoutParams(loadMoreProgressParams);
		loadMoreProgress.setVisibility(View.GONE);
		loadMoreContainer.addView(loadMoreProgress);
		
		messageListView = new ConversationListView(context);
		messageListView.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		messageListView.setCacheColorHint(0);
		messageListView.setClipToPadding(false);
		// Stacking from the bottom with normal transcript mode keeps the newest messages at the
		// bottom and scrolls to new rows when the list is already at its end.
		messageListView.setStackFromBottom(true);
		messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		// The load-more spinner is added as a header before setAdapter, so list positions are one
		// ahead of the indexes in items.
		messageListView.addHeaderView(loadMoreContainer);
		messageListView.setAdapter(adapter);
		messageListView.setItems(items);
		messageListView.setListener(this);
		messageListView.setOnScrollListener(new ConversationScrollListener(this));
		
		contentContainer.addView(loadingProgress);
		contentContainer.addView(messageListView);
		
		rootView.addView(menuCloseButton);
		rootView.addView(infoButton);
		rootView.addView(headerDivider);
		rootView.addView(controlsContainer);
		rootView.addView(editorContainer);
		rootView.addView(editorDivider);
		rootView.addView(contentContainer);
		rootView.addView(headerContainer);
		
		// Maps the saved colour name to the value sent with outgoing text and to the matching
		// button icon. A name that is not in the list leaves both unchanged.
		String textColorValue = settings.getTextColor();
		if (textColorValue.equalsIgnoreCase("black")) {
			textColor = ColorUtil.fromHex("000000");
			ViewUtils.setImage(textColorButton, daoManager, "com_torderio_ic_chat_text_black.png");
		} else if (textColorValue.equalsIgnoreCase("blue")) {
			textColor = ColorUtil.fromHex("0000cc");
			ViewUtils.setImage(textColorButton, daoManager, "com_torderio_ic_chat_text_blue.png");
		} else if (textColorValue.equalsIgnoreCase("green")) {
			textColor = ColorUtil.fromHex("009900");
			ViewUtils.setImage(textColorButton, daoManager, "com_torderio_ic_chat_text_green.png");
		} else if (textColorValue.equalsIgnoreCase("red")) {
			textColor = ColorUtil.fromHex("d81e3d");
			ViewUtils.setImage(textColorButton, daoManager, "com_torderio_ic_chat_text_red.png");
		} else if (textColorValue.equalsIgnoreCase("yellow")) {
			textColor = ColorUtil.fromHex("f59105");
			ViewUtils.setImage(textColorButton, daoManager, "com_torderio_ic_chat_text_yellow.png");
		} else if (textColorValue.equalsIgnoreCase("purple")) {
			textColor = ColorUtil.fromHex("9900cc");
			ViewUtils.setImage(textColorButton, daoManager, "com_torderio_ic_chat_text_purple.png");
		}
		
		return rootView;
	}
	
	/**
	 * Resolves the conversation. A non-empty topic id goes through loadTopic. Otherwise the user
	 * id or alias id is sent to the API, and ChatInfoListener handles the reply.
	 */
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle arguments = getArguments();
		topicId = arguments.getString("topicId");
		if (!TextUtils.isEmpty(topicId)) {
			loadTopic(topicId);
		} else {
			// get chat id from user or alias id
			userId = getArguments().getString("userId");
			// In the alias case the userId field ends up holding the alias id. onClick tells the
			// two cases apart by comparing this field with the "userId" argument.
			if (userId == null) {
				Logger.log(context, "Alias chat");
				userId = getArguments().getString("aliasId");
				apiClient.getAliasChat(TAG, userId, topicInfoListener, topicInfoErrorListener);
			} else {
				Logger.log(context, "user chat");
				apiClient.getUserChat(TAG, userId, topicInfoListener, topicInfoErrorListener);
			}
		}
		
		tracker.trackScreen("conversation");
	}
	
	/**
	 * Sets up shared collaborators before buildView needs them: the DAO, the API client, the
	 * adapter, the conversation manager, the session and the user id. It also starts listening for
	 * chat broadcasts and call state. onDestroy reverses both.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Read now so that showKeyboard can later decide whether the keyboard must be forced open.
		inputMode = AppUtils.getSoftInputMode(context);
		daoManager = DaoManager.getInstance(context);
		// Topic names from the saved subscription file are collected into subscribedTopics. A
		// missing or unreadable file simply adds none.
		Subscription subscription = loadSubscription();
		if (subscription != null) {
			for (Subscription.SubscribeTopic topic : subscription.topics) {
				Log.d(TAG, topic.topicName);
				subscribedTopics.add(topic.topicName);
			}
		}
		apiClient = ApiClient.getInstance().init(context);
		adapter = new ChatListAdapter(context, items);
		conversationManager = ConversationManager.getInstance(context);
		settings = Session.getInstance().init(context);
		myUserId = settings.getUserId();
		
		// Registered here, once per fragment instance, and unregistered in onDestroy.
		registerMessageReceiver();
		
		// get telephony manager
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Lets a ringing or active call stop a recording in progress.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the recorder writes audio.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SoundRecorder");
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		adapter = new ChatListAdapter(context, items);
	}
	
	/**
	 * Marks this topic as the active one in the session and, when the external app is installed,
	 * tells it by broadcast. It then clears any stored notification for the topic.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		
		if (!TextUtils.isEmpty(topicId)) {
			settings.setActiveTopicId(topicId);
			if (AppUtils.isAppInstalled(context, "com.appota.torderio")) {
				Intent intent = new Intent("com.torderio.android.currentActiveTopic");
				intent.putExtra("topicId", topicId);
				context.sendBroadcast(intent);
			}
			
			// clear notification for current topic
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			// A stored id of 0 is treated as no notification. Otherwise the notification row, its
			// message ids and the posted notification are all removed.
			long notificationId = daoManager.getNotificationId(topicId);
			if (notificationId != 0) {
				daoManager.getNotificationDao().deleteByKey(notificationId);
				daoManager.getNotificationMessageDao()
						.deleteByKeyInTx(daoManager.getMessageIdByNotificationId(notificationId));
				// NotificationManager ids are ints, so the stored long is narrowed here.
				notificationManager.cancel((int) notificationId);
			}
		}
	}

	/**
	 * Clears the active topic with an empty id, both in the session and in the broadcast to the
	 * external app, so notifications for this topic are no longer treated as being on screen.
	 */
	@Override
	public final void onPause() {
		super.onPause();
		
		settings.setActiveTopicId("");
		if (AppUtils.isAppInstalled(context, "com.appota.torderio")) {
			Intent intent = new Intent("com.torderio.android.currentActiveTopic");
			intent.putExtra("topicId", "");
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Undoes what onCreate and onAttach registered: the broadcast receiver, the phone state
	 * listener and the EventBus subscription.
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();
		
		context.unregisterReceiver(messageReceiver);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * Every click first queues removal of any open sticker, photo or camera picker in one
	 * transaction. Branches that open a new picker pass that transaction to show(), which commits
	 * it together with the new dialog. The other branches commit it on their own.
	 */
	@Override
	public void onClick(View view) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		
		Fragment fragment = getFragmentManager().findFragmentByTag("sticker");
		if (fragment != null) {
			transaction.remove(fragment);
		}
		
		fragment = getFragmentManager().findFragmentByTag("photoPickerFragment");
		if (fragment != null) {
			transaction.remove(fragment);
		}
		
		fragment = getFragmentManager().findFragmentByTag("camera");
		if (fragment != null) {
			transaction.remove(fragment);
		}
		
		// Closing commits the picker removal before dismissing the fragment.
		if (view == menuCloseButton) {
			transaction.commit();
			dismiss();
		} else if (view == infoButton) {
			transaction.commit();
			// Opens the partner's or clan's profile in the external app through a deep link that
			// carries the access token, or opens the store listing when that app is absent.
			if (!TextUtils.isEmpty(topicId)) {
				// topic chat
				if (topic.getType().equals("clan")) {
					if (AppUtils.isAppInstalled(context, "com.appota.torderio")) {
						String formattedUrl = String.format(
								"torderio://clan?clanId=%1$s&clanName=%2$s&accessToken=%3$s&userId=%4$s",
								topic.getTopicId(),
								topic.getName(),
								userSession.getAccessToken(),
								myUserId);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(formattedUrl));
						intent.setPackage("com.appota.torderio");
						startActivity(intent);
					} else {
						AppUtils.openStore(context);
					}
				} else {
					Logger.log("is topic, not type clan, type = " + topic.getType());
					if (AppUtils.isAppInstalled(context, "com.appota.torderio")) {
						String formattedUrl = "";
						if (partnerUser != null) {
							if (partnerUser.getAliasId() != null) {
								formattedUrl = String.format(
										"torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s",
										partnerUser.getAliasId(),
										topic.getName(),
										userSession.getAccessToken(),
										myUserId);
							} else {
								formattedUrl = String.format(
										"torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s",
										partnerUser.getUserId(),
										topic.getName(),
										userSession.getAccessToken(),
										myUserId);
							}
						}
						// Only the part of the URL before the access token parameter is logged.
						Logger.log(formattedUrl.split("&accessToken=")[0]);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(formattedUrl));
						intent.setPackage("com.appota.torderio");
						startActivity(intent);
					} else {
						AppUtils.openStore(context);
					}
				}
			} else {
				// chat opened by user or alias id; the partner is known once the topic users have loaded
				if (partnerUser == null) {
					return;
				}
				if (AppUtils.isAppInstalled(context, "com.appota.torderio")) {
					String formattedUrl;
					// In the user route this field equals the "userId" argument. In the alias
					// route the argument is null, so equals returns false and the alias link is
					// built.
					if (userId.equals(getArguments().getString("userId"))) {
						formattedUrl = String.format(
								"torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s",
								partnerUser.getUserId(),
								partnerUser.getDisplayName(),
								userSession.getAccessToken(),
								myUserId);
					} else {
						formattedUrl = String.format(
								"torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s",
								partnerUser.getAliasId(),
								partnerUser.getDisplayName(),
								userSession.getAccessToken(),
								myUserId);
					}
					Logger.log(formattedUrl.split("&accessToken=")[0]);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(formattedUrl));
					intent.setPackage("com.appota.torderio");
					startActivity(intent);
				} else {
					AppUtils.openStore(context);
				}
			}
		} else if (view == keyboardButton) {
			transaction.commit();
			showKeyboard();
		} else if (view == stickerButton) {
			// show() commits the same transaction, so old pickers are removed in the same step
			// that opens the sticker picker.
			StickerPickerFragment.newInstance(null).show(transaction, "sticker");
		} else if (view == textColorContainer) {
			PopupMenuWindow popupMenuWindow = new PopupMenuWindow(context);
			popupMenuWindow.showAtLocation(textColorContainer, Gravity.NO_GRAVITY, 0, 0);
		} else if (view == photoButton) {
			PhotoPickerFragment photoPickerFragment = new PhotoPickerFragment();
			photoPickerFragment.show(transaction, "photoPickerFragment");
		} else if (view == cameraButton) {
			CameraFragment.newInstance(settings.getCameraSetting()).show(transaction, "camera");
		} else if (view == sendLikeButton) {
			transaction.commit();
			// Taps are ignored until the topic is resolved, because the message needs its publish
			// path and topic id.
			if (!topicReady) {
				return;
			}
			
			// In send mode, an empty box does nothing. In like mode, the fixed text "(V)" is sent
			// instead.
			if (sendLikeButton.getContentDescription().equals("send")
					&& TextUtils.isEmpty(inputEditText.getText().toString())) {
				return;
			}
			
			TextMessage msg = new TextMessage();
			// fillSender reports whether the alias was used. The payload builder needs that flag.
			boolean useAlias = fillSender(msg);
			msg.setType("text");
			msg.setTimestamp(AppUtils.formatTimestamp(System.currentTimeMillis()));
			msg.setMessageId(MessageFactory.newMessageId());
			// Outgoing messages start with status 1. Incoming ones are created with 0, and failed
			// uploads are stored with 2.
			msg.setStatus(1);
			
			boolean showAvatar = false;
			// A message from a different sender than the last one starts a new group: it gets a
			// date header row and shows its avatar.
			if (isOtherSender()) {
				showAvatar = true;
				lastSenderId = settings.getUserId();
				
				DateHeaderItem header = new DateHeaderItem(context);
				items.add(header);
			}
			
			ChatItem item;
			if (sendLikeButton.getContentDescription().equals("send")) {
				// Only trailing whitespace is stripped, so "hi  \n" is sent as "hi" while leading
				// spaces stay.
				msg.setText(inputEditText.getText().toString().replaceAll("\\s+$", ""));
				// drop the alpha part of the ARGB hex value
				String tempColor = Integer.toHexString(textColor);
				// For a colour with an ff alpha byte, toHexString gives for example "ff0000cc",
				// and dropping the first two characters sends "0000cc".
				msg.setTextColor(tempColor.substring(2, tempColor.length()));
				item = new TextMessageItem(context, msg, ColorUtil.fromHex("1d67f1"), showAvatar, true, daoManager);
			} else {
				msg.setText("(V)");
				item = new TextMessageItem(context, msg, ColorUtil.fromHex("1d67f1"), showAvatar, true, daoManager);
			}
			// The row is shown locally, after a background duplicate check, before the broadcast
			// publishes it.
			sendItem(item, true);
			
			broadcastMessage(topic.getPathPub(), MessageFactory.toPayload(msg, topic.getTopicId(), useAlias), msg.getMessageId());

			// Clearing the box fires afterTextChanged, which resets the button to the right mode.
			inputEditText.setText("");
		}
	}

	/**
	 * Hold-to-record. Pressing down starts the recorder. Releasing stops it and sends the clip
	 * only if the press lasted at least 1000 ms. A cancel just stops it. The method returns false,
	 * so the button's normal touch handling still runs.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The press time is kept in milliseconds for the minimum-hold check. The start and end
			// times are kept separately in seconds for the clip length.
			voicePressTime = System.currentTimeMillis();
			
			startRecording();
			
			voiceStartTime = System.currentTimeMillis() / 1000;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			stopRecording();
			
			// For example, releasing 700 ms after pressing shows the hint and sends nothing. The
			// recording stops, but the file is not sent.
			if (System.currentTimeMillis() - voicePressTime < 1000) {
				Toast.makeText(context, "Hold to send voice message", Toast.LENGTH_LONG).show();
				return false;
			}
			
			voiceEndTime = System.currentTimeMillis() / 1000;
			// Both times are truncated to seconds before subtracting. A press at 100.9 s released
			// at 103.2 s gives 103 − 100 = 3.
			voiceLength = voiceEndTime - voiceStartTime;
			
			sendVoiceMessage();
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			stopRecording();
		}
		return false;
	}

	@Override
	public final void onKeyboardShown() {
	}

	@Override
	public final void onKeyboardHidden() {
	}
	
	/**
	 * Positions 0 to 5 map to black, blue, green, red, yellow and purple. The saved name uses the
	 * same words buildView parses, so the choice survives a restart. Any other position keeps the
	 * current colour but still applies it to the input box.
	 */
	public void onEventMainThread(Event.TextColorSelectEvent event) {
		switch (event.getPosition()) {
			case 0:
				textColor = ColorUtil.fromHex("000000");
				textColorButton.setImageBitmap(AppUtils.toBitmap(daoManager.getImageByName("com_torderio_ic_chat_text_black.png")));
				settings.setTextColor("black");
				break;
			case 1:
				textColor = ColorUtil.fromHex("0000cc");
				textColorButton.setImageBitmap(AppUtils.toBitmap(daoManager.getImageByName("com_torderio_ic_chat_text_blue.png")));
				settings.setTextColor("blue");
				break;
			case 2:
				textColor = ColorUtil.fromHex("009900");
				textColorButton.setImageBitmap(AppUtils.toBitmap(daoManager.getImageByName("com_torderio_ic_chat_text_green.png")));
				settings.setTextColor("green");
				break;
			case 3:
				textColor = ColorUtil.fromHex("d81e3d");
				textColorButton.setImageBitmap(AppUtils.toBitmap(daoManager.getImageByName("com_torderio_ic_chat_text_red.png")));
				settings.setTextColor("red");
				break;
			case 4:
				textColor = ColorUtil.fromHex("f59105");
				textColorButton.setImageBitmap(AppUtils.toBitmap(daoManager.getImageByName("com_torderio_ic_chat_text_yellow.png")));
				settings.setTextColor("yellow");
				break;
			case 5:
				textColor = ColorUtil.fromHex("9900cc");
				textColorButton.setImageBitmap(AppUtils.toBitmap(daoManager.getImageByName("com_torderio_ic_chat_text_purple.png")));
				settings.setTextColor("purple");
				break;
			default:
				break;
		}
		
		inputEditText.setTextColor(textColor);
	}
	
	/**
	 * The event carries a MediaStore image row id, which is turned into a content URI and sent as
	 * an image message.
	 */
	public void onEventMainThread(Event.SelectPhotoEvent event) {
		loadImageFromUri(event.getId());
	}
	
	/**
	 * Builds and shows a sticker message the same way the text send does, then publishes it with
	 * the sticker id as its content.
	 */
	public void onEventMainThread(Event.StickerClickEvent event) {
		StickerMessage msg = new StickerMessage(event.getStickerId());
		boolean useAlias = fillSender(msg);
		msg.setType("sticky");
		msg.setTimestamp(AppUtils.formatTimestamp(System.currentTimeMillis()));
		msg.setMessageId(MessageFactory.newMessageId());
		msg.setStatus(1);
		
		boolean showAvatar = false;
		if (isOtherSender()) {
			showAvatar = true;
			lastSenderId = settings.getUserId();
			
			DateHeaderItem header = new DateHeaderItem(context);
			items.add(header);
		}

		StickerMessageItem item = new StickerMessageItem(context, msg, TAG, ColorUtil.fromHex("1d67f1"), showAvatar, true);
		sendItem(item, true);

		broadcastMessage(topic.getPathPub(), MessageFactory.toPayload(msg, topic.getTopicId(), useAlias), msg.getMessageId());
	}
	
	/**
	 * Resends a stored message under its original id with a fresh timestamp and status 1. Text,
	 * sticker and voice messages are simply published again. An image that still has a local file
	 * is uploaded again first, and one that already has a server URL is only published again.
	 */
	public void onEventMainThread(Event.ResendMessageEvent event) {
		String messageType = event.getMessage().getType();
		boolean useAlias = myAliasId != null;

		if (messageType.equalsIgnoreCase("text")) {
			TextMessage message = (TextMessage) event.getMessage();
			message.setStatus(1);
			message.setTimestamp(AppUtils.formatTimestamp(System.currentTimeMillis()));
			
			broadcastMessage(topic.getPathPub(),
					MessageFactory.toPayload(message, topic.getTopicId(), useAlias),
					event.getMessage().getMessageId());
		} else if (messageType.equalsIgnoreCase("image")) {
			final ImageMessage message = (ImageMessage) event.getMessage();
			message.setStatus(1);
			message.setTimestamp(AppUtils.formatTimestamp(System.currentTimeMillis()));
			adapter.notifyDataSetChanged();
			
			// A local path that is still set means the earlier upload never finished. A successful
			// upload clears the path and leaves only the URL.
			if (message.getLocalPath() != null && !TextUtils.isEmpty(message.getLocalPath())) {
				uploadImageTask(message.getLocalPath(), "image", settings.getAccessToken(), topic.getTopicId()).continueWith(new Continuation<String, Object>() {

					@Override
					public Object then(Task<String> task) throws Exception {
						handleImageUploadResponse(task.getResult(), message);
						return null;
					}
					
				}, Task.UI_THREAD_EXECUTOR);
			} else if (message.getUrl() != null && !TextUtils.isEmpty(message.getUrl())) {
				resendImage(message);
			}
		} else if (messageType.equalsIgnoreCase("sticky")) {
			StickerMessage message = (StickerMessage) event.getMessage();
			message.setStatus(1);
			message.setTimestamp(AppUtils.formatTimestamp(System.currentTimeMillis()));
			
			broadcastMessage(topic.getPathPub(),
					MessageFactory.toPayload(message, topic.getTopicId(), useAlias),
					event.getMessage().getMessageId());
		} else if (messageType.equalsIgnoreCase("voice")) {
			VoiceMessage message = (VoiceMessage) event.getMessage();
			message.setStatus(1);
			message.setTimestamp(AppUtils.formatTimestamp(System.currentTimeMillis()));
			
			broadcastMessage(topic.getPathPub(),
					MessageFactory.toPayload(message, topic.getTopicId(), useAlias),
					event.getMessage().getMessageId());
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Removes the row whose message id matches, ignoring case, and then deletes the message from
	 * the database. Both steps run on the UI thread, in that order.
	 */
	public void onEventMainThread(final Event.DeleteMessageEvent event) {
		Task.call(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				for (ChatItem chatItem : items) {
					if (event.getMessage().getMessageId().equalsIgnoreCase(chatItem.getMessage().getMessageId())) {
						// The loop stops right after the removal, because continuing a for-each
						// loop after removing from the list would throw
						// ConcurrentModificationException.
						items.remove(chatItem);
						break;
					}
				}
				
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR).continueWith(new Continuation<Object, Object>() {

			@Override
			public Object then(Task<Object> task) throws Exception {
				conversationManager.deleteMessage(event.getMessage().getMessageId());
				adapter.notifyDataSetChanged();
				return null;
			}
			
		}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Posts HideStatusRunnable to run 3000 ms later. The Handler is bound to the calling thread's
	 * looper, so this must be called from a thread that has one, such as the UI thread.
	 */
	void hideStatusDelayed() {
		Handler handler = new Handler();
		HideStatusRunnable runnable = new HideStatusRunnable(this);
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, 3000);
	}

	/**
	 * Shows like only when the box is blank and the bottom message is from someone else. With an
	 * alias, "me" means the topic's alias id; otherwise it means the session user id. For example,
	 * with the partner's message at the bottom, an empty box shows like and typing "a" switches to
	 * send. After my own message, even an empty box shows send.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		
		if (topic.getAliasId() != null) {
			if (!lastSenderId.equals(topic.getAliasId())) {
				if (TextUtils.isEmpty(s.toString().trim())) {
					sendLikeIcon.setImageBitmap(AppUtils.toBitmap(daoManager.getImageByName("ic_chat_like.png")));
					sendLikeButton.setContentDescription("like");
					return;
				}
			}
		} else {
			if (!lastSenderId.equals(settings.getUserId())) {
				if (TextUtils.isEmpty(s.toString().trim())) {
					sendLikeIcon.setImageBitmap(AppUtils.toBitmap(daoManager.getImageByName("ic_chat_like.png")));
					sendLikeButton.setContentDescription("like");
					return;
				}
			}
		}
		sendLikeIcon.setImageBitmap(AppUtils.toBitmap(daoManager.getImageByName("com_torderio_ic_send.png")));
		sendLikeButton.setContentDescription("send");
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	/**
	 * Called by the scroll listener near the top of the list. It shows the header spinner and
	 * moves the database offset forward a page, 0 to 20 to 40, before reading.
	 */
	@Override
	public final void loadMore() {
		loadingMore = true;
		loadMoreProgress.setVisibility(View.VISIBLE);
		loadOffset += 20;
		loadMessages(loadOffset);
	}
	
	/**
	 * Fills the package name into the storage path template, makes sure the directory exists, and
	 * appends a generated name with a .3gp extension to match the recorder's output format.
	 */
	private static String buildVoiceFilePath(String packageName) {
		File voiceDir = new File(String.format(StorageUtils.AUDIO_PATH, packageName));
		voiceDir.mkdirs();
		return new StringBuilder(voiceDir.getAbsolutePath())
			.append(File.separator)
			.append(AppUtils.generateFileName())
			.append(".3gp")
			.toString();
	}
	
	/**
	 * Names of subscribed topics, filled from the subscription file in onCreate.
	 */
	private List<String> subscribedTopics = new ArrayList<String>();

	/**
	 * Any recorder error is logged, and the recorder is stopped and released.
	 */
	private MediaRecorder.OnErrorListener recorderErrorListener = new MediaRecorder.OnErrorListener() {

		@Override
		public void onError(MediaRecorder mr, int what, int extra) {
			Logger.log(context, "Error: " + what + ", " + extra);
			stopRecording();
		}
	};

	private long voicePressTime;
	
	/**
	 * Any call state other than idle, whether ringing or off-hook, ends the recording so the
	 * microphone is freed.
	 */
	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state != TelephonyManager.CALL_STATE_IDLE) {
				stopRecording();
			}
		}
	};
	
	/**
	 * Reads the saved subscription JSON from the app's file. An empty file gives null, and any
	 * exception, such as a missing file or bad JSON, is printed and also gives null.
	 */
	private Subscription loadSubscription() {
		Subscription subscription = null;
		try {
			String subs = AppUtils.readFile(context.getPackageName(), "subs.torderio");
			if (!TextUtils.isEmpty(subs)) {
				JSONObject jsonObject = new JSONObject(subs);
				subscription = JsonParser.parseSubscription(jsonObject);
			}
		} catch (Exception e) {
			e.printStackTrace();		
		}
		return subscription;
	}

	/**
	 * Turns an incoming message payload into a row. The sender is the alias id when "from" has
	 * one, otherwise the user id. A sender different from the last one gets a date header and an
	 * avatar. When the input box is empty, the action button is then reset from the new last
	 * sender. A missing required field raises JSONException, which is printed, and the message is
	 * dropped.
	 */
	void handleIncomingMessage(JSONObject json) {
		try {
			String type = json.getString("type");
			JSONObject from = json.getJSONObject("from");
			String messageId = json.getString("messageId");
			String senderId;
			boolean fromAlias;
			if (from.has("aliasId")) {
				senderId = from.getString("aliasId");
				fromAlias = true;
			} else {
				senderId = from.getString("userId");
				fromAlias = false;
			}
			String senderName = from.getString("fullname");
			
			boolean showAvatar;
			// Changing lastSenderId here also changes what isOtherSender and the button logic see
			// for the next outgoing message.
			if (!TextUtils.equals(senderId, lastSenderId)) {
				showAvatar = true;
				lastSenderId = senderId;
				items.add(new DateHeaderItem(context));
			} else {
				showAvatar = false;
			}
			
			if (fromAlias) {
				if (!TextUtils.equals(senderId, topic.getAliasId())) {
				}
			} else {
				TextUtils.equals(senderId, myUserId);
			}
			
			addIncomingMessage(type, json, messageId, senderId, senderName, showAvatar);
			// If the user has typed something, the button stays in send mode.
			if (!TextUtils.isEmpty(inputEditText.getText().toString())) {
				return;
			}
			
			if (topic.getAliasId() != null) {
				if (lastSenderId.equals(topic.getAliasId())) {
					sendLikeIcon.setImageBitmap(AppUtils.toBitmap(daoManager.getImageByName("com_torderio_ic_send.png")));
					sendLikeButton.setContentDescription("send");
					return;
				}
				sendLikeIcon.setImageBitmap(AppUtils.toBitmap(daoManager.getImageByName("ic_chat_like.png")));
				sendLikeButton.setContentDescription("like");
				return;
			}
			if (lastSenderId.equals(settings.getUserId())) {
				sendLikeIcon.setImageBitmap(AppUtils.toBitmap(daoManager.getImageByName("com_torderio_ic_send.png")));
				sendLikeButton.setContentDescription("send");
				return;
			}
			sendLikeIcon.setImageBitmap(AppUtils.toBitmap(daoManager.getImageByName("ic_chat_like.png")));
			sendLikeButton.setContentDescription("like");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the model and row for the four known types: text, sticker, image and voice. All of
	 * them get status 0 and the local receive time, not a time from the payload. Any other type
	 * adds no row. A missing field for a known type throws JSONException to the caller.
	 */
	final void addIncomingMessage(String type, JSONObject json, String messageId, String senderId, String senderName, boolean showAvatar)
			throws JSONException {
		if (TextUtils.equals(type, "text")) {
			TextMessage message = new TextMessage();
			message.setText(json.getString("text"));
			if (json.has("textColor")) {
				message.setTextColor(json.getString("textColor"));
			} else {
				// Text without a colour field is shown as "000000".
				message.setTextColor("000000");
			}
			message.setMessageId(messageId);
			message.setFromUserId(senderId);
			message.setFromUserName(senderName);
			message.setType("text");
			message.setTimestamp(AppUtils.formatTimestamp(System.currentTimeMillis()));
			message.setStatus(0);
			// Incoming rows use the 8E8E93 colour and false for the last flag, while outgoing rows
			// use 1d67f1 and true.
			sendItem(new TextMessageItem(context, message, ColorUtil.fromHex("8E8E93"), showAvatar, false, daoManager),
					false);
			return;
		}
		if (TextUtils.equals(type, "sticky")) {
			StickerMessage message = new StickerMessage();
			message.setMessageId(messageId);
			message.setFromUserId(senderId);
			message.setFromUserName(senderName);
			message.setStickerId(json.getString("emojiId"));
			message.setType("sticky");
			message.setTimestamp(AppUtils.formatTimestamp(System.currentTimeMillis()));
			message.setStatus(0);
			sendItem(new StickerMessageItem(context, message, TAG, ColorUtil.fromHex("8E8E93"), showAvatar, false),
					false);
			return;
		}
		if (TextUtils.equals(type, "image")) {
			ImageMessage message = new ImageMessage();
			message.setMessageId(messageId);
			message.setFromUserId(senderId);
			message.setFromUserName(senderName);
			message.setAttachmentId(json.getString("attachmentId"));
			message.setHeight(json.getInt("height"));
			message.setThumb(json.getString("thumb"));
			message.setUrl(json.getString("url"));
			message.setWidth(json.getInt("width"));
			message.setType("image");
			message.setTimestamp(AppUtils.formatTimestamp(System.currentTimeMillis()));
			message.setStatus(0);
			sendItem(new ImageMessageItem(activity, message, ColorUtil.fromHex("8E8E93"), showAvatar, false), false);
			return;
		}
		if (TextUtils.equals(type, "voice")) {
			VoiceMessage message = new VoiceMessage();
			message.setMessageId(messageId);
			message.setFromUserId(senderId);
			message.setFromUserName(senderName);
			message.setAttachmentId(json.getString("attachmentId"));
			message.setUrl(json.getString("url"));
			message.setLength(json.getLong("length"));
			message.setType("voice");
			message.setTimestamp(AppUtils.formatTimestamp(System.currentTimeMillis()));
			message.setStatus(0);
			sendItem(new VoiceMessageItem(activity, message, ColorUtil.fromHex("8E8E93"), showAvatar, false), false);
		}
	}

	// true when an item with the same message id is already in the list
	private boolean isDuplicate(ChatItem item) {
		// Walks from the newest row backwards, so a repeat of a recent message is found after only
		// a few comparisons. A list of n rows costs at most n comparisons.
		Message message = item.getMessage();
		for (int i = items.size() - 1; i >= 0; i--) {
			ChatItem existing = items.get(i);
			if (message.getMessageId().equals(existing.getMessage().getMessageId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The duplicate check runs in the background. MessageAddContinuation then adds or drops the
	 * row on the UI thread, and receives the outgoing flag. Because the add happens later, a date
	 * header that a caller appends straight away ends up above the message row.
	 */
	private void sendItem(final ChatItem item, boolean outgoing) {
		Task.callInBackground(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return isDuplicate(item);
			}
		}).continueWith(new MessageAddContinuation(this, item, outgoing), Task.UI_THREAD_EXECUTOR);
	}
	
	/**
	 * ChatInfoListener handles the reply to the user-chat or alias-chat lookup made in
	 * onActivityCreated.
	 */
	private Response.Listener<JSONObject> topicInfoListener = new ChatInfoListener(this);
	
	private Response.ErrorListener topicInfoErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Logger.error(context, "get chat info error");
			error.printStackTrace();
		}
	};

	/**
	 * Each request gets its own listener, which only logs the failure.
	 */
	private Response.ErrorListener createErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.error(context, "request error");
				error.printStackTrace();
			}
		};
	}

	/**
	 * Does nothing while idle. stop() may throw when nothing was recorded; the exception is
	 * swallowed so that release still runs and the field goes back to null.
	 */
	private void stopRecording() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// stop() fails when nothing was recorded
			}
			// Releasing and clearing the field returns the recorder to the idle state that
			// startRecording checks for.
			recorder.release();
			recorder = null;
			
			// The wake lock is released only if it is held, since startRecording acquires it only
			// after a successful start.
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	/**
	 * Fetches messages after the given id in the background, and hands the result to
	 * FetchLatestContinuation on the UI thread.
	 */
	void fetchLatest(String lastMessageId) {
		Task.callInBackground(new FetchMessagesCallable(this, lastMessageId)).continueWith(new FetchLatestContinuation(this), Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * "arg1" is the same key broadcastMessage uses for the publish path. The work then runs in the
	 * background and finishes on the UI thread.
	 */
	void handleBroadcast(Bundle intentParams) {
		String pathPub = intentParams.getString("arg1");
		Task.callInBackground(new BroadcastCallable(this, pathPub)).continueWith(new BroadcastContinuation(this), Task.UI_THREAD_EXECUTOR);
	}
	
	/**
	 * Stamps the sender onto a message. Without an alias it uses the session user id and full
	 * name; with one it uses the topic's alias id and alias name. The return value is true when
	 * the alias was used.
	 */
	private boolean fillSender(Message message) {
		if (myAliasId == null) {
			message.setFromUserId(settings.getUserId());
			message.setFromUserName(settings.getFullName());
			return false;
		}
		message.setFromAliasId(topic.getAliasId());
		message.setFromUserName(topic.getAliasName());
		return true;
	}
	
	/**
	 * Makes the input box visible and focused, then opens the keyboard.
	 */
	private void showKeyboard() {
		inputEditText.setVisibility(View.VISIBLE);
		inputEditText.setFocusableInTouchMode(true);
		inputEditText.requestFocus();
		// When the window's soft input starts hidden, the keyboard is toggled and then forced
		// open. Otherwise an implicit request is enough.
		if (inputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.HIDE_IMPLICIT_ONLY);
			inputMethodManager.showSoftInput(inputEditText, InputMethodManager.SHOW_FORCED);
		} else {
			inputMethodManager.showSoftInput(inputEditText, InputMethodManager.SHOW_IMPLICIT);
		}
	}
	
	/**
	 * Compares only with the session user id. An empty lastSenderId, as on the first message,
	 * counts as another sender, so the first outgoing row gets a header and avatar.
	 */
	final boolean isOtherSender() {
		if (TextUtils.equals(lastSenderId, settings.getUserId())) {
			return false;
		}
		return true;
	}

	/**
	 * Adopts the current user's alias for alias-type topics, picks the partner from the topic
	 * users, and then loads the first message page. It runs only after both topic and topicUsers
	 * are set.
	 */
	final void applyTopicUsers() {
		// The test passes whenever subType is non-null, even if it is empty, which keeps the
		// equalsIgnoreCase calls below from hitting null.
		if (!TextUtils.isEmpty(topic.getSubType()) || topic.getSubType() != null) {
			if (topic.getSubType().equalsIgnoreCase("alias_alias")
					|| topic.getSubType().equalsIgnoreCase("user_alias")) {
				for (UserEntity topicUser : topicUsers) {
					if (topicUser.getUserId() != null && topicUser.getUserId().equals(settings.getUserId())) {
						topic.setAliasId(topicUser.getAliasId());
						topic.setAliasAvatar(topicUser.getAvatar());
						topic.setAliasName(topicUser.getDisplayName());

						Alias alias = new Alias();
						alias.setAliasId(topicUser.getAliasId());
						alias.setAvatar(topicUser.getAvatar());
						alias.setAliasName(topicUser.getDisplayName());
						
						conversationManager.updateTopicAlias(topic.getTopicId(), alias);
						
						inputEditText.setHint(String.format(daoManager.getStringByKey("chatting_as", language), alias.getAliasName()));
					}
				}
			}
		}

		// Each user who is not me, compared by alias id for alias entries and by user id
		// otherwise, overwrites partnerUser. With several others, the last one in the list wins.
		for (UserEntity topicUser : topicUsers) {
			if (topicUser.getAliasId() != null) {
				if (!topicUser.getAliasId().equals(topic.getAliasId())) {
					partnerUser = topicUser;
					Logger.log("Friend: " + partnerUser.getDisplayName());
				}
			} else {
				if (!topicUser.getUserId().equals(settings.getUserId())) {
					partnerUser = topicUser;
					Logger.log("Friend: " + partnerUser.getDisplayName());
				}
			}
		}

		// On first load the offset is still 0, so the newest database page is read.
		loadMessages(loadOffset);
	}
	
	private Response.Listener<JSONObject> createTopicUserListener(final String topicId) {
		return new TopicUserListListener(this, topicId);
	}
	
	RelativeLayout headerContainer;
	
	TextView headerTitle;

	/**
	 * Reads a page from the database in the background, then decides on the UI thread what to ask
	 * the network for. For example, 7 database rows are shown, the oldest one becomes
	 * beforeMessageId, and because 7 < 10 older messages are requested. A stored after id also
	 * triggers a request for newer ones.
	 */
	void loadMessages(int offset) {
		Task.callInBackground(new ChatHistoryCallable(this, offset)).continueWith(new Continuation<List<Message>, Object>() {
			@Override
			public Object then(Task<List<Message>> task) throws Exception {
				List<Message> msgs = task.getResult();
				if (msgs.size() > 0) {
					Logger.log(context, "load more from db");
					dbMessageCount = msgs.size();
					addMessages(msgs, false);
					
					beforeMessageId = getOldestMessageId(msgs);
					// A short database page means local history is running out, so the network is
					// asked for messages before the oldest one.
					if (msgs.size() < 10) {
						Logger.log("message from db < 10. beforeMessageId = " + beforeMessageId);
						requestMessages(beforeMessageId, "");
					}
					// A non-empty id means the topic has newer messages than those stored, so they
					// are requested.
					afterMessageId = conversationManager.getAfterMessageId(topic.getTopicId());
					if (!TextUtils.isEmpty(afterMessageId)) {
						Logger.log("afterMessageId = " + afterMessageId);
						requestMessages("", afterMessageId);
					}
				} else {
					// With no database rows, paging asks for messages before the current cursor,
					// while the first load asks for the latest messages without bounds.
					if (loadingMore) {
						Logger.log(context, "load more from network");
						requestMessages(beforeMessageId, "");
					} else {
						Logger.log(context, "load from network");
						requestMessages("", "");
					}
				}
				return null;
			}
			
		}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Picks the message with the earliest parsed timestamp. The list must not be empty, and
	 * callers only pass pages that have rows.
	 */
	private String getOldestMessageId(List<Message> messages) {
		Message oldestMessage = Collections.min(messages, new MessageTimeComparator());
		return oldestMessage.getMessageId();
	}
	
	/**
	 * Orders messages by parsed timestamp, oldest first.
	 */
	private final class MessageTimeComparator implements Comparator<Message> {
		@Override
		public int compare(Message lhs, Message rhs) {
			return compareTimestamps(lhs, rhs);
		}
		
		/**
		 * Compares explicitly instead of subtracting, because the difference of two long
		 * timestamps narrowed to an int could overflow and flip the sign.
		 */
		private int compareTimestamps(Message lhs, Message rhs) {
			if (AppUtils.parseTimestamp(lhs.getTimestamp()) > AppUtils.parseTimestamp(rhs.getTimestamp())) {
				return 1;
			}
			if (AppUtils.parseTimestamp(lhs.getTimestamp()) < AppUtils.parseTimestamp(rhs.getTimestamp())) {
				return -1;
			}
			return 0;
		}
	}
	
	/**
	 * Empty strings mean no bound, so ("", "") asks for the latest page. ChatHistoryListener
	 * receives the reply.
	 */
	private void requestMessages(String beforeMessageId, String afterMessageId) {
		apiClient.getChatHistory(TAG,
				topic.getTopicId(),
				pendingRequestId,
				beforeMessageId,
				afterMessageId,
				createRequestListener(),
				createErrorListener());
	}
	
	private Response.Listener<JSONObject> createRequestListener() {
		return new ChatHistoryListener(this);
	}

	/**
	 * The first history reply ends the initial spinner and enables typing, whatever its outcome.
	 * Messages are parsed and merged only when status is true and errorCode is 0.
	 */
	void handleSendResponse(JSONObject response, boolean subscribed) {
		loadingProgress.setVisibility(View.GONE);
		inputEditText.setEnabled(true);
		try {
			// A null response still leaves the screen usable, because the spinner and input were
			// already handled above.
			if (response == null) {
				return;
			}
			
			boolean status = response.getBoolean("status");
			int errorCode = response.getInt("errorCode");
			if (status && errorCode == 0) {
				List<Message> newMessages = JsonParser.parseMessages(response);
				if (newMessages.size() > 0) {
					addMessages(newMessages, subscribed);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Merges a batch of messages into items. Older pages are inserted from index 0, and subscribed
	 * batches go after the database rows and are also stored. A date header goes before each
	 * change of sender, and each row is coloured as mine or theirs. Afterwards the cursors and the
	 * scroll position are updated and the action button is reset.
	 */
	private void addMessages(List<Message> messages, boolean subscribed) {
		// With no known sender yet, the last message of the batch is taken as the latest sender.
		if (TextUtils.isEmpty(lastSenderId)) {
			if (messages.get(messages.size() - 1).getFromAliasId() != null) {
				lastSenderId = messages.get(messages.size() - 1).getFromAliasId();
			} else {
				lastSenderId = messages.get(messages.size() - 1).getFromUserId();
			}
		}
		
		// Records the first visible row and its pixel offset, so the view can be put back after
		// rows are inserted above it.
		final int position = messageListView.getFirstVisiblePosition();
		View v = messageListView.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		// An empty page while paging removes the scroll listener, so no further loadMore calls are
		// made.
		if (messages.size() == 0) {
			if (loadingMore) {
				messageListView.setOnScrollListener(null);
			}
			return;
		}

		for (Message msg : messages) {
			pendingMessages.add(msg);
		}

		int messageCount = pendingMessages.size();
		if (subscribed) {
			// Subscribed network rows start after the rows the database page put at the front.
			insertPosition = dbMessageCount;
			Logger.log(context, "Add: " + insertPosition);
		}
		for (int i = 0; i < messageCount; i++) {
			Message message = pendingMessages.get(i);
			if (subscribed) {
				// Each message in a subscribed batch is also written to the local database under
				// this topic.
				conversationManager.addMessageToDB(message, 0, topicId);
			}
			String messageType = message.getType();
			boolean isGroupByUser = false;
			// A header is inserted only where the sender changes from the previous message, using
			// the alias id when the message has one. Such messages also show their avatar.
			if (message.getFromAliasId() != null) {
				if (!TextUtils.equals(message.getFromAliasId(), lastFromUserId)) {
					isGroupByUser = true;
					lastFromUserId = message.getFromAliasId();
					items.add(insertPosition, new DateHeaderItem(context));
					insertPosition++;
				}
			} else {
				if (!TextUtils.equals(message.getFromUserId(), lastFromUserId)) {
					isGroupByUser = true;
					lastFromUserId = message.getFromUserId();
					items.add(insertPosition, new DateHeaderItem(context));
					insertPosition++;
				}
			}
			
			if (TextUtils.equals(messageType, "text")) {
				TextMessageItem item;
				// A message is mine if its user id matches myUserId when there is no alias, or its
				// alias id matches myAliasId when there is one.
				if (myAliasId == null) {
					if (TextUtils.equals(myUserId, message.getFromUserId())) {
						item = new TextMessageItem(context, (TextMessage) message, ColorUtil.fromHex("1d67f1"), isGroupByUser, true, daoManager);
						Log.d(TAG, message.getFromUserId() + " == " + myUserId + ", " + ((TextMessage) message).getText());
					} else {
						item = new TextMessageItem(context, (TextMessage) message, ColorUtil.fromHex("8E8E93"), isGroupByUser, false, daoManager);
						Log.d(TAG, message.getFromUserId() + " != " + myUserId + ", " + ((TextMessage) message).getText());
					}
				} else {
					Log.d(TAG, myAliasId + " == " + message.getFromAliasId());
					if (TextUtils.equals(myAliasId, message.getFromAliasId())) {
						item = new TextMessageItem(context, (TextMessage) message, ColorUtil.fromHex("1d67f1"), isGroupByUser, true, daoManager);
					} else {
						item = new TextMessageItem(context, (TextMessage) message, ColorUtil.fromHex("8E8E93"), isGroupByUser, false, daoManager);
					}
				}
				items.add(insertPosition, item);
				insertPosition++;
			} else if (TextUtils.equals(messageType, "add_user")
					|| TextUtils.equals(messageType, "kick_user")) {
				// Member add and kick events are shown as notice rows and read through the text
				// message model.
				NoticeItem item = new NoticeItem(context, (TextMessage) message);
				items.add(insertPosition, item);
				insertPosition++;
			} else if (TextUtils.equals(messageType, "sticky")) {
				StickerMessageItem item;
				if (myAliasId == null) {
					if (TextUtils.equals(myUserId, message.getFromUserId())) {
						item = new StickerMessageItem(activity, (StickerMessage) message, TAG,
								ColorUtil.fromHex("1d67f1"), isGroupByUser, true);
					} else {
						item = new StickerMessageItem(activity, (StickerMessage) message, TAG,
								ColorUtil.fromHex("8E8E93"), isGroupByUser, false);
					}
				} else {
					if (TextUtils.equals(myAliasId, message.getFromAliasId())) {
						item = new StickerMessageItem(activity, (StickerMessage) message, TAG,
								ColorUtil.fromHex("1d67f1"), isGroupByUser, true);
					} else {
						item = new StickerMessageItem(activity, (StickerMessage) message, TAG,
								ColorUtil.fromHex("8E8E93"), isGroupByUser, false);
					}
				}
				items.add(insertPosition, item);
				insertPosition++;
			} else if (TextUtils.equals(messageType, "image")) {
				ImageMessageItem item;
				if (myAliasId == null) {
					if (TextUtils.equals(myUserId, message.getFromUserId())) {
						item = new ImageMessageItem(activity, (ImageMessage) message,
								ColorUtil.fromHex("1d67f1"), isGroupByUser, true);
					} else {
						item = new ImageMessageItem(activity, (ImageMessage) message,
								ColorUtil.fromHex("8E8E93"), isGroupByUser, false);
					}
				} else {
					if (TextUtils.equals(myAliasId, message.getFromAliasId())) {
						item = new ImageMessageItem(activity, (ImageMessage) message,
								ColorUtil.fromHex("1d67f1"), isGroupByUser, true);
					} else {
						item = new ImageMessageItem(activity, (ImageMessage) message,
								ColorUtil.fromHex("8E8E93"), isGroupByUser, false);
					}
				}
				items.add(insertPosition, item);
				insertPosition++;
			} else if (TextUtils.equals(messageType, "voice")) {
				VoiceMessageItem item;
				if (myAliasId == null) {
					if (TextUtils.equals(myUserId, message.getFromUserId())) {
						item = new VoiceMessageItem(activity, (VoiceMessage) message,
								ColorUtil.fromHex("1d67f1"), isGroupByUser, true);
					} else {
						item = new VoiceMessageItem(activity, (VoiceMessage) message,
								ColorUtil.fromHex("8E8E93"), isGroupByUser, false);
					}
				} else {
					if (TextUtils.equals(myAliasId, message.getFromAliasId())) {
						item = new VoiceMessageItem(activity, (VoiceMessage) message,
								ColorUtil.fromHex("1d67f1"), isGroupByUser, true);
					} else {
						item = new VoiceMessageItem(activity, (VoiceMessage) message,
								ColorUtil.fromHex("8E8E93"), isGroupByUser, false);
					}
				}
				items.add(insertPosition, item);
				insertPosition++;
			}
		}

		// A history page moves the older cursor to the batch's first message. A subscribed batch
		// moves the newer cursor to its last message.
		if (!subscribed) {
			beforeMessageId = pendingMessages.get(0).getMessageId();
		} else {
			afterMessageId = pendingMessages.get(pendingMessages.size() - 1).getMessageId();
		}
		adapter.notifyDataSetChanged();
		// keep the previously visible row in place after inserting rows (messages and their date headers) above it
		int newPos = position + insertPosition;
		// For example, with row 5 visible at top −12 and 3 messages plus 2 headers prepended,
		// insertPosition is 5, so the selection becomes row 10 at −12 and the same message stays
		// in place.
		messageListView.setSelectionFromTop(newPos, top);
		// Resetting the buffer and index leaves addMessages ready for the next batch.
		pendingMessages.clear();
		insertPosition = 0;
		// The grouping sender carries over to the next batch from this batch's first message.
		lastFromUserId = messages.get(0).getFromUserId();
		
		// With the box content left alone, the button shows send after my own message and like
		// after anyone else's, measured against the alias id when the topic has one.
		if (topic.getAliasId() != null) {
			if (!lastSenderId.equals(topic.getAliasId())) {
				sendLikeIcon.setImageBitmap(AppUtils.toBitmap(daoManager.getImageByName("ic_chat_like.png")));
				sendLikeButton.setContentDescription("like");
			} else {
				sendLikeIcon.setImageBitmap(AppUtils.toBitmap(daoManager.getImageByName("com_torderio_ic_send.png")));
				sendLikeButton.setContentDescription("send");
			}
		} else {
			if (!lastSenderId.equals(settings.getUserId())) {
				sendLikeIcon.setImageBitmap(AppUtils.toBitmap(daoManager.getImageByName("ic_chat_like.png")));
				sendLikeButton.setContentDescription("like");
			} else {
				sendLikeIcon.setImageBitmap(AppUtils.toBitmap(daoManager.getImageByName("com_torderio_ic_send.png")));
				sendLikeButton.setContentDescription("send");
			}
		}
	}

	/**
	 * Packs a publish command: a PUBLISH message type, the publish path in arg1, the payload in
	 * arg2 and the message id in arg3. It is sent as an app-internal broadcast on the MESSAGE
	 * action.
	 */
	private void broadcastMessage(String pathPub, String payload, String messageId) {
		Intent broadcastIntent = new Intent("com.appota.torderio.MESSAGE");
		Bundle bundle = new Bundle();
		bundle.putInt("msgtype", ChatService.PUBLISH);
		bundle.putString("arg1", pathPub);
		bundle.putString("arg2", payload);
		bundle.putString("arg3", messageId);
		broadcastIntent.putExtras(bundle);
		// Setting the package limits delivery to receivers inside this app, such as the one
		// registered in registerMessageReceiver.
		broadcastIntent.setPackage(context.getPackageName());
		context.sendBroadcast(broadcastIntent);
	}

	/**
	 * Creates MqttEventReceiver and registers it for the MESSAGE action. The flag keeps this to a
	 * single registration.
	 */
	private void registerMessageReceiver() {
		if (!receiverRegistered) {
			messageReceiver = new MqttEventReceiver(this);
			AppUtils.registerAppReceiver(context, messageReceiver, new IntentFilter("com.appota.torderio.MESSAGE"));
			receiverRegistered = true;
		}
	}
	
	/**
	 * Keeps exactly one "seen" row, at the very bottom. The old row is removed, the user is added
	 * once, and a new row is built from all seen users and appended.
	 */
	void showSeenMessage(String userId) {
		if (seenMessageItem != null) {
			items.remove(seenMessageItem);
		}
		// Each user is added once, so a repeated seen event does not repeat a name.
		if (!seenUserIds.contains(userId)) {
			seenUserIds.add(userId);
		}
		seenMessageItem = new SeenMessageItem(context, ConversationManager.getSeenMessage(context, seenUserIds));
		items.add(items.size(), seenMessageItem);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * A topic found in the local store is used right away: the topic becomes ready, the hint and
	 * image are set, and its users are loaded. Otherwise it is fetched from the API, and
	 * TopicInfoListener continues from there.
	 */
	private void loadTopic(final String topicId) {
		Logger.log("get topic info");
		topic = conversationManager.getTopicById(topicId);
		// A missing topic leaves topicReady false, so sending stays blocked until the API reply
		// arrives.
		if (topic == null) {
			apiClient.getChat(TAG, topicId, createTopicInfoListener(), createErrorListener());
		} else {
			topicReady = true;
			myAliasId = topic.getAliasId();
			if (myAliasId != null) {
				inputEditText.setHint(String.format(daoManager.getStringByKey("chatting_as", language), topic.getAliasName()));
			} else {
				inputEditText.setHint(String.format(daoManager.getStringByKey("write_a_message", language), topic.getAliasName()));
			}
			settings.setActiveTopicId(topicId);
			imageLoader.setImageUrl(topic.getImage(), RequestQueueHolder.getImageLoader());
			loadTopicUsers(topicId);
		}
	}
	
	/**
	 * Uses the stored user list when it has entries. An empty list triggers an API request with no
	 * paging cursor, handled by TopicUserListListener.
	 */
	void loadTopicUsers(final String topicId) {
		topicUsers = conversationManager.getTopicUserList(topicId);
		if (topicUsers.size() == 0) {
			apiClient.getChatUsers(TAG,
					topicId,
					"",
					createTopicUserListener(topicId),
					createErrorListener());
		} else {
			applyTopicUsers();
		}
	}
	
	private Response.Listener<JSONObject> createTopicInfoListener() {
		return new TopicInfoListener(this);
	}
	
	/**
	 * Uses the same position-to-colour mapping as the colour selection event: it updates the
	 * colour, the icon and the saved name, then applies the colour to the input box.
	 */
	private void setTextColorAt(int position) {
		switch (position) {
			case 0:
				textColor = ColorUtil.fromHex("000000");
				textColorButton.setImageBitmap(AppUtils.toBitmap(daoManager.getImageByName("com_torderio_ic_chat_text_black.png")));
				settings.setTextColor("black");
				break;
			case 1:
				textColor = ColorUtil.fromHex("0000cc");
				textColorButton.setImageBitmap(AppUtils.toBitmap(daoManager.getImageByName("com_torderio_ic_chat_text_blue.png")));
				settings.setTextColor("blue");
				break;
			case 2:
				textColor = ColorUtil.fromHex("009900");
				textColorButton.setImageBitmap(AppUtils.toBitmap(daoManager.getImageByName("com_torderio_ic_chat_text_green.png")));
				settings.setTextColor("green");
				break;
			case 3:
				textColor = ColorUtil.fromHex("d81e3d");
				textColorButton.setImageBitmap(AppUtils.toBitmap(daoManager.getImageByName("com_torderio_ic_chat_text_red.png")));
				settings.setTextColor("red");
				break;
			case 4:
				textColor = ColorUtil.fromHex("f59105");
				textColorButton.setImageBitmap(AppUtils.toBitmap(daoManager.getImageByName("com_torderio_ic_chat_text_yellow.png")));
				settings.setTextColor("yellow");
				break;
			case 5:
				textColor = ColorUtil.fromHex("9900cc");
				textColorButton.setImageBitmap(AppUtils.toBitmap(daoManager.getImageByName("com_torderio_ic_chat_text_purple.png")));
				settings.setTextColor("purple");
				break;
			default:
				break;
		}
		
		inputEditText.setTextColor(textColor);
	}
	
	/**
	 * Same name-to-colour parsing as buildView. An unknown name changes nothing.
	 */
	private void applyTextColor() {
		String textColorValue = settings.getTextColor();
		if (textColorValue.equalsIgnoreCase("black")) {
			textColor = ColorUtil.fromHex("000000");
			ViewUtils.setImage(textColorButton, daoManager, "com_torderio_ic_chat_text_black.png");
		} else if (textColorValue.equalsIgnoreCase("blue")) {
			textColor = ColorUtil.fromHex("0000cc");
			ViewUtils.setImage(textColorButton, daoManager, "com_torderio_ic_chat_text_blue.png");
		} else if (textColorValue.equalsIgnoreCase("green")) {
			textColor = ColorUtil.fromHex("009900");
			ViewUtils.setImage(textColorButton, daoManager, "com_torderio_ic_chat_text_green.png");
		} else if (textColorValue.equalsIgnoreCase("red")) {
			textColor = ColorUtil.fromHex("d81e3d");
			ViewUtils.setImage(textColorButton, daoManager, "com_torderio_ic_chat_text_red.png");
		} else if (textColorValue.equalsIgnoreCase("yellow")) {
			textColor = ColorUtil.fromHex("f59105");
			ViewUtils.setImage(textColorButton, daoManager, "com_torderio_ic_chat_text_yellow.png");
		} else if (textColorValue.equalsIgnoreCase("purple")) {
			textColor = ColorUtil.fromHex("9900cc");
			ViewUtils.setImage(textColorButton, daoManager, "com_torderio_ic_chat_text_purple.png");
		}
	}
	
	/**
	 * Adds the clip as an outgoing row right away, using the local file as its URL so it can be
	 * played before the upload finishes. The upload then runs in the background, and
	 * VoiceSendContinuation handles its result on the UI thread.
	 */
	private void sendVoiceMessage() {
		VoiceMessage message = new VoiceMessage();
		fillSender(message);
		message.setType("voice");
		message.setTimestamp(AppUtils.formatTimestamp(System.currentTimeMillis()));
		message.setLength(voiceLength);
		// The local file path stands in as the URL until handleVoiceUploadResponse sets the
		// server's URL.
		message.setUrl(voiceFilePath);
		message.setMessageId(MessageFactory.newMessageId());
		message.setStatus(1);
		
		boolean showAvatar = false;
		if (isOtherSender()) {
			showAvatar = true;
			lastSenderId = settings.getUserId();
			
			DateHeaderItem header = new DateHeaderItem(context);
			items.add(header);
		}

		VoiceMessageItem item = new VoiceMessageItem(activity, message, ColorUtil.fromHex("1d67f1"), showAvatar, true);
		sendItem(item, true);

		// The upload runs only after the row has been handed to sendItem, so even a failed upload
		// leaves the message visible.
		uploadVoiceTask().continueWith(new VoiceSendContinuation(this, message), Task.UI_THREAD_EXECUTOR);
	}
	
	/**
	 * Starts a recording only when idle, so repeated down events do not create a second recorder.
	 */
	@SuppressLint("Wakelock")
	private void startRecording() {
		// A non-null recorder means a recording is already running.
		if (recorder == null) {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setAudioSamplingRate(16000);
			// MediaRecorder requires the output format to be set before the encoder, and both
			// before prepare.
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			voiceFilePath = buildVoiceFilePath(context.getPackageName());
			recorder.setOutputFile(voiceFilePath);
			recorder.setOnErrorListener(recorderErrorListener);

			// If prepare or start fails, the recorder is reset, released and cleared, so the
			// fragment goes back to idle without holding the wake lock.
			try {
				recorder.prepare();
			} catch (IOException e) {
				recorder.reset();
				recorder.release();
				recorder = null;
				return;
			}

			// start() reports failure, for example when the microphone is busy, by throwing a
			// RuntimeException.
			try {
				recorder.start();
			} catch (RuntimeException exception) {
				((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getMode();
				recorder.reset();
				recorder.release();
				recorder = null;
				return;
			}

			// start the wake lock
			wakeLock.acquire();
		}
	}
	
	/**
	 * An empty response marks the message failed with status 2. On success the server URL and
	 * attachment id replace the local file, the message is stored and then published. Otherwise
	 * the message is marked failed and the server's message and info texts are shown.
	 */
	void handleVoiceUploadResponse(String responseText, VoiceMessage message) {
		if (responseText == null || TextUtils.isEmpty(responseText)) {
			conversationManager.updateMessage(message.getMessageId(), 2);
			adapter.notifyDataSetChanged();
			return;
		}
		
		try {
			JSONObject json = new JSONObject(responseText);
			
			boolean status = json.getBoolean("status");
			int errorCode = json.getInt("errorCode");
			
			// Only a true status with errorCode 0 counts as success.
			if (status && errorCode == 0) {
				JSONObject data = json.getJSONObject("data");
				String url = data.getString("url");
				message.setUrl(url);
				message.setAttachmentId(data.getString("attachmentId"));
				conversationManager.updateVoiceMessage(message);
				
				boolean useAlias = myAliasId != null;
				
				broadcastMessage(topic.getPathPub(),
						MessageFactory.toPayload(message, topic.getTopicId(), useAlias),
						message.getMessageId());
			} else {
				// Status 2 marks the message as failed, which is the state the resend flow starts
				// from.
				conversationManager.updateMessage(message.getMessageId(), 2);
				adapter.notifyDataSetChanged();
				String errorMessage = json.getString("message") + " " + json.getString("info");
				Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs VoiceUploadCallable off the UI thread. The task's result is the server's raw response
	 * text.
	 */
	private Task<String> uploadVoiceTask() {
		return Task.callInBackground(new VoiceUploadCallable(this));
	}

	/**
	 * Builds the MediaStore content URI for the row id, so image 42 becomes the external images
	 * URI with "/42" appended.
	 */
	private void loadImageFromUri(long id) {
		Uri imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
		ContentResolver contentResolver = activity.getContentResolver();
		sendImageTask(contentResolver, imageUri);
	}

	// read bounds, add the item, decode, upload and then publish the image
	private Task<Void> sendImageTask(ContentResolver contentResolver, Uri imageUri) {
		// The Capture holds the ImageMessage created on the UI thread, so the later local-path and
		// send steps can reach it. The continueWith steps run even if the step before them failed,
		// while the onSuccessTask steps run only after a success.
		Capture<ImageMessage> imageMessageSource = new Capture<ImageMessage>();
		return loadOptionsTask(contentResolver, imageUri)
				.continueWith(new ImageOptionsContinuation(this, imageMessageSource), Task.UI_THREAD_EXECUTOR)
				.onSuccessTask(new ImageLoadContinuation(this, contentResolver, imageUri))
				.continueWith(new ImageLocalPathContinuation(this, imageMessageSource, imageUri), Task.UI_THREAD_EXECUTOR)
				.onSuccessTask(new ImageUploadContinuation(this, imageUri))
				.continueWith(new ImageSendContinuation(this, imageMessageSource), Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Creates the outgoing image model and shows its row before decoding and upload finish. The
	 * stored size is divided by the same sample size the decoder uses, so 4000×3000 with a sample
	 * size of 4 is recorded as 1000×750.
	 */
	ImageMessage createImageMessage(BitmapFactory.Options options) {
		ImageMessage imageMessage = new ImageMessage();
		fillSender(imageMessage);
		imageMessage.setType("image");
		
		imageMessage.setTimestamp(AppUtils.formatTimestamp(System.currentTimeMillis()));
		
		// Computed from the bounds already read, so it matches the inSampleSize that decodeBitmap
		// will apply.
		int dividedBy = AppUtils.calculateSampleSize(options);
		imageMessage.setWidth(options.outWidth / dividedBy);
		imageMessage.setHeight(options.outHeight / dividedBy);
		
		imageMessage.setMessageId(MessageFactory.newMessageId());
		imageMessage.setStatus(1);
		
		boolean showAvatar = false;
		if (isOtherSender()) {
			showAvatar = true;
			lastSenderId = settings.getUserId();
			DateHeaderItem header = new DateHeaderItem(context);
			items.add(header);
		}
		ImageMessageItem item = new ImageMessageItem(activity, imageMessage, ColorUtil.fromHex("1d67f1"), showAvatar, true);
		sendItem(item, true);
		return imageMessage;
	}
	
	/**
	 * Reads only the image bounds in the background, for the size recorded on the message.
	 */
	private Task<BitmapFactory.Options> loadOptionsTask(ContentResolver contentResolver, Uri data) {
		return Task.callInBackground(new BitmapOptionsCallable(this, contentResolver, data));
	}
	
	/**
	 * Decodes the scaled bitmap in the background through decodeBitmap.
	 */
	Task<Bitmap> loadBitmapTask(ContentResolver contentResolver, Uri data) {
		return Task.callInBackground(new BitmapDecodeCallable(this, contentResolver, data));
	}
	
	/**
	 * Uploads the file in the background. The task's result is the server's raw response text.
	 */
	Task<String> uploadImageTask(String path, String type, String token, String topicId) {
		return Task.callInBackground(new FileUploadCallable(this, path, type, token, topicId));
	}
	
	/**
	 * An empty response marks the image failed. On success the local bitmap and path are cleared,
	 * the server's ids, URLs and size are copied in, and the message is stored and published.
	 * Otherwise the image is marked failed and the server message is shown.
	 */
	void handleImageUploadResponse(String responseText, ImageMessage imageMessage) {
		if (responseText == null || TextUtils.isEmpty(responseText)) {
			conversationManager.updateMessage(imageMessage.getMessageId(), 2);
			adapter.notifyDataSetChanged();
			return;
		}
		
		try {
			JSONObject json = new JSONObject(responseText);
			
			boolean status = json.getBoolean("status");
			int errorCode = json.getInt("errorCode");
			
			if (status && errorCode == 0) {
				JSONObject data = json.getJSONObject("data");
				// Clearing the local path here is what later sends a resend down the URL-only path
				// instead of uploading again.
				imageMessage.setLocalBitmap(null);
				imageMessage.setLocalPath("");
				
				imageMessage.setAttachmentId(data.getString("attachmentId"));
				imageMessage.setThumb(data.getString("thumb"));
				imageMessage.setUrl(data.getString("url"));
				imageMessage.setWidth(data.getInt("width"));
				imageMessage.setHeight(data.getInt("height"));
				imageMessage.setStatus(1);
				
				conversationManager.updateImageMessage(imageMessage);
				
				boolean useAlias = myAliasId != null;
				
				broadcastMessage(topic.getPathPub(),
						MessageFactory.toPayload(imageMessage, topic.getTopicId(), useAlias),
						imageMessage.getMessageId());
			} else {
				conversationManager.updateMessage(imageMessage.getMessageId(), 2);
				adapter.notifyDataSetChanged();
				String errorMessage = json.getString("message") + " " + json.getString("info");
				Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Publishes an image that was already uploaded again, after dropping its local copy and
	 * storing status 1.
	 */
	private void resendImage(ImageMessage imageMessage) {
		imageMessage.setLocalBitmap(null);
		imageMessage.setLocalPath("");
		imageMessage.setStatus(1);
		conversationManager.updateImageMessage(imageMessage);
		boolean useAlias = myAliasId != null;
		broadcastMessage(topic.getPathPub(), MessageFactory.toPayload(imageMessage, topic.getTopicId(), useAlias), imageMessage.getMessageId());
	}
	
	/**
	 * Reads only the width and height into options, without allocating pixels. If the stream
	 * cannot be opened, null is returned. If only closing fails, the filled options are returned.
	 */
	static BitmapFactory.Options decodeBounds(ContentResolver contentResolver, Uri data) {
		BitmapFactory.Options options = null;
		try {
			InputStream stream = contentResolver.openInputStream(data);
			try {
				options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(stream, null, options);
				return options;
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return options;
		}
	}
	
	/**
	 * Decodes in two passes: first the bounds, then a subsampled ARGB_8888 bitmap. The result is
	 * rotated to its correct orientation and saved to app storage under the source file name. An
	 * IOException before decoding returns null.
	 */
	final Bitmap decodeBitmap(ContentResolver contentResolver, Uri imageUri) {
		Bitmap originalBitmap = null;
		try {
			InputStream stream = contentResolver.openInputStream(imageUri);
			try {
				BitmapFactory.Options options;
				options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(stream, null, options);
				stream.close();

				// reopen the stream to decode the scaled bitmap
				stream = contentResolver.openInputStream(imageUri);
				// The sample size is computed from the first pass's bounds, so large photos are
				// decoded at a reduced size.
				options.inSampleSize = AppUtils.calculateSampleSize(options);
				options.inJustDecodeBounds = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				originalBitmap = BitmapFactory.decodeStream(stream, null, options);
				// Orientation is fixed before saving, so the stored copy matches what is shown on
				// screen.
				originalBitmap = AppUtils.fixOrientation(context, originalBitmap, imageUri);
				AppUtils.saveBitmap(context.getPackageName(), originalBitmap, AppUtils.getFileName(context, imageUri));
				return originalBitmap;
			} finally {
				// Closes the second stream; the first one was already closed after the bounds
				// pass.
				stream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return originalBitmap;
		}
	}
	
	/**
	 * Queues removal of any open sticker, photo or camera picker on the given transaction. The
	 * caller still has to commit it.
	 */
	private void removePickerFragments(FragmentTransaction transaction) {
		Fragment fragment = getFragmentManager().findFragmentByTag("sticker");
		if (fragment != null) {
			transaction.remove(fragment);
		}
		
		fragment = getFragmentManager().findFragmentByTag("photoPickerFragment");
		if (fragment != null) {
			transaction.remove(fragment);
		}
		
		fragment = getFragmentManager().findFragmentByTag("camera");
		if (fragment != null) {
			transaction.remove(fragment);
		}
	}
}
