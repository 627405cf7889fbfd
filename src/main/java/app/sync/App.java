/*
 * Keeps one shared WebSocket client for the configured server URL and turns each incoming JSON
 * message into changes to the local stores for categories, private spots, public spots and the
 * session user. After each change it notifies whichever fragment is current on the held activity
 * so that fragment redraws. getInstance creates the client lazily, with per-message deflate and
 * the default SSL context. onClose and onError start a PollingThread, which calls connectIfNeeded
 * or reconnectIfNeeded once per second until the socket is open. The static instance and
 * activityRef are shared by all of these, and closeConnection nulls instance so the next
 * getInstance builds a new client.
 */
package app.sync;

import androidx.lifecycle.Lifecycle;

import com.valneza.akomedia.MainActivity;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;

import com.google.gson.Gson;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.permessage_deflate.PerMessageDeflateExtension;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import app.ui.BlockUserFragment;
import app.ui.OnlinePlayingFragment;
import app.ui.LiveMusicFragment;
import app.ui.LoginFragment;
import app.ui.MenuFragment;
import app.ui.OnlineFragment;
import app.ui.PublicSportFragment;
import app.ui.SportPrivateFragment;

import app.fragments.MainMenuFragment;
import app.fragments.SpotUploadFragment;

import app.dialog.CameraPreviewDialog;

import app.settings.UserPrefs;

import app.tracking.TrackingEnvelope;
import app.models.UploadResponse;
import account.LoginResponse;
import user.UserMessage;
import user.UserRemoveList;
import session.SessionManager;
import user.UserStatusMessage;
import payload.DeviceSyncMessage;
import payload.MobileSyncMessage;
import stream.StreamMessage;
import app.player.MusicPlayer;
import app.util.ToastUtil;
import network.ConnectivityHelper;
import config.ServerConfig;

import model.Category;
import category.CategoryList;
import category.CategoryMessage;
import category.CategoryRemoveList;
import data.CategoryRepository;

import app.data.AppDataStore;
import spot.PrivateSpotStore;
import spot.SportFileItem;
import spot.SpotList;
import spot.SpotMessage;
import spot.SpotRemoveList;

public class App extends WebSocketClient {
    /**
     * At most one poller is kept per App: onClose and onError replace this field only when it is
     * null or its thread has terminated, so repeated callbacks do not stack polling threads.
     */
    private PollingThread pollThread;
    /**
     * The activity is held weakly so the socket never keeps it alive. getInstance updates it only
     * when given a non-null activity, so passing null keeps the previous one.
     */
    private static WeakReference<MainActivity> activityRef;
    /**
     * Polls once per second while the activity is still held and RESUMED and stored mobile user
     * data is non-empty. It exits as soon as App.instance.isOpen() returns true.
     */
    private static class PollingThread extends Thread {
        /**
         * An interrupt is printed and swallowed, so the polling loop carries on after a shortened
         * wait.
         */
        public static void sleepSecond() {
            try {
                Thread.sleep(1_000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void run() {
            super.run();
            // The loop condition is re-checked on every pass. The thread stops once the activity
            // is collected, is no longer RESUMED, or the stored mobile user data becomes the empty
            // string.
            while(activityRef.get()!=null && activityRef.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && !UserPrefs.getInstance().getMobileUserData().equals("") ) {
                if (ConnectivityHelper.getInstance().isConnected()) {
                    // instance is null after closeConnection, so a new client is built and
                    // connectIfNeeded makes its first connect.
                    if(App.instance==null){
                        App.getInstance(activityRef.get()).connectIfNeeded();
                    } else {
                        // reconnectIfNeeded acts only on a closed or closing socket, so an
                        // instance that is still connecting is left alone for this pass.
                        if(!App.instance.isOpen()){
                            App.instance.reconnectIfNeeded();
                        }
                    }
                }else{
                    // Without connectivity, an instance whose isOpen() is true is closed, and that also
                    // clears App.instance.
                    if(App.instance!=null && App.instance.isOpen()){
                        App.instance.closeConnection();
                    }
                }
                // Sleeping before the open check gives a connect started in this pass one second
                // to finish. Breaking out ends the thread, which lets a later onClose or onError
                // start a new one.
                sleepSecond();
                if(App.instance!=null){
                    if(App.instance.isOpen()){
                        break;
                    }
                }
            }
        }
    }
    /**
     * Handles a WEB delete on spot_data by parsing the id list and rebuilding both spot stores
     * without the listed ids. For example, ids [3] with private spots [1,3,5] leaves [1,5]. The
     * stores always receive new SpotList objects, even when nothing matched.
     */
    private void removeSpots(String json){
        SpotRemoveList spotRemoveList = new Gson().fromJson(json, SpotRemoveList.class);

        ArrayList<SportFileItem> privateSpotList = new ArrayList<>();
        for(SportFileItem o: PrivateSpotStore.getInstance().getSpots().items){
            if(!spotRemoveList.ids.contains(o.id)){
                privateSpotList.add(o);
            }
        }
        PrivateSpotStore.getInstance().setSpots(new SpotList(privateSpotList));

        ArrayList<SportFileItem> publicSpotList = new ArrayList<>();
        for(SportFileItem o: AppDataStore.getInstance().getSpots().items){
            if(!spotRemoveList.ids.contains(o.id)){
                publicSpotList.add(o);
            }
        }

        AppDataStore.getInstance().setSpots(new SpotList(publicSpotList));

        // The two fragment checks are independent, and each runs only when the current fragment is
        // of that type.
        if(activityRef!=null&&activityRef.get()!=null) {
            if (activityRef.get().currentFragment instanceof SportPrivateFragment) {
                ((SportPrivateFragment) activityRef.get().currentFragment).refresh();
            }
        }
        if(activityRef!=null&&activityRef.get()!=null){
            if (activityRef.get().currentFragment instanceof PublicSportFragment) {
                ((PublicSportFragment) activityRef.get().currentFragment).scheduleListReload();
            }
        }
    }
    /**
     * Unlike removeSpots, this writes the category repository and notifies fragments only when at
     * least one category id was in the remove list. For example, ids [7] with categories [1,2]
     * changes nothing.
     */
    private void removeProjects(String json){
        CategoryRemoveList projectRemoveList = new Gson().fromJson(json, CategoryRemoveList.class);

        ArrayList<Category> categoryList= new ArrayList<>();
        boolean remove=false;
        for(Category o: CategoryRepository.getInstance().getData().categories){
            if(!projectRemoveList.ids.contains(o.id)){
                categoryList.add(o);
            }else{
                if(!remove) {
                    remove=true;
                }
            }
        }

        if(remove) {
            CategoryRepository.getInstance().setCategories(new CategoryList(categoryList));
            if(activityRef!=null&&activityRef.get()!=null){
                if (activityRef.get().currentFragment instanceof OnlineFragment) {
                    ((OnlineFragment) activityRef.get().currentFragment).scheduleRefresh();
                }
                if (activityRef.get().currentFragment instanceof MainMenuFragment) {
                    ((MainMenuFragment) activityRef.get().currentFragment).onPhotosChanged();
                }
                if (activityRef.get().currentFragment instanceof LiveMusicFragment) {
                    ((LiveMusicFragment) activityRef.get().currentFragment).rebuildAdapter();
                }
            }
        }
    }
    /**
     * Handles a WEB delete on user_data. When no activity is held it returns before touching the
     * connection. Otherwise it closes the connection for any such message, and goes to the login
     * screen only when the signed-in account's userId is in the list.
     */
    private void removeUser(String json) {
        UserRemoveList userRemove = new Gson().fromJson(json, UserRemoveList.class);

        if(activityRef==null||activityRef.get()==null){
            return;
        }

        // closeConnection also nulls instance, so the poller or the next getInstance call builds a
        // new client.
        instance.closeConnection();
        if(userRemove.ids.contains(SessionManager.getInstance().getAccount().userId)) {
            activityRef.get().switchFragment(new LoginFragment());
        }
    }

    static WeakReference getActivityRef() {
        return activityRef;
    }
    /**
     * Returns the shared client and creates it on the first call. A non-null activity replaces the
     * held one even when the client already exists. If the server URL fails to parse, the
     * exception is printed and null is returned.
     */
    public static App getInstance(MainActivity mainActivity) {
        if(mainActivity!=null){
            activityRef=new WeakReference<>(mainActivity);
        }
        if(instance==null) {
            try {
                // The server URL comes from ServerConfig, and the RFC 6455 draft is set up with
                // the per-message deflate extension.
                instance=new App(new URI(new ServerConfig().getServerUrl()),new Draft_6455(new PerMessageDeflateExtension()));
                // The SSL parameters and the socket factory are both taken from the JVM default
                // SSLContext before any connect call.
                instance.onSetSSLParameters(SSLContext.getDefault().getSupportedSSLParameters());
                instance.setSocketFactory(SSLContext.getDefault().getSocketFactory());
            } catch (URISyntaxException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }
    public App(URI serverUri, Draft draft) {
        super(serverUri, draft);
    }
    /**
     * Shared client used by the poller, the handlers and the connect methods. Null means no client
     * exists yet or it was dropped by closeConnection.
     */
    public static App instance;
    /**
     * Handles a WEB insert on spot_data. The raw JSON is first shown on SpotUploadFragment as an
     * UploadResponse. A private spot is then appended to the private store. A public spot is
     * appended to the public store, and also to the private store when its ownerCode equals the
     * account code. Any other visibility removes that id from both stores. Appends do not check
     * for existing ids, so a repeated insert yields two entries.
     */
    private void upsertSpot(String json){
        if(activityRef!=null&&activityRef.get()!=null) {
            if (activityRef.get().currentFragment instanceof SpotUploadFragment) {
                ((SpotUploadFragment) activityRef.get().currentFragment).displayResult(new Gson().fromJson(json, UploadResponse.class));
            }
        }
        SpotMessage spot = new Gson().fromJson(json, SpotMessage.class);
        // visibility must be non-null here, because equals is called on it directly.
        if(spot.spot.visibility.equals("private")) {

            ArrayList<SportFileItem> list = new ArrayList<>(PrivateSpotStore.getInstance().getSpots().items);
            list.add(spot.spot);

            PrivateSpotStore.getInstance().setSpots(new SpotList(list));
        }else if(spot.spot.visibility.equals("public")) {

            ArrayList<SportFileItem> p = new ArrayList<>(AppDataStore.getInstance().getSpots().items);
            p.add(spot.spot);

            AppDataStore.getInstance().setSpots(new SpotList(p));

            if(spot.spot.ownerCode.equals(SessionManager.getInstance().getAccount().code)) {

                ArrayList<SportFileItem> l = new ArrayList<>(PrivateSpotStore.getInstance().getSpots().items);
                l.add(spot.spot);
                PrivateSpotStore.getInstance().setSpots(new SpotList(l));
            }
        }else{
            //remove
            ArrayList<SportFileItem> list = new ArrayList<>();
            for(SportFileItem o: PrivateSpotStore.getInstance().getSpots().items){
                if(spot.spot.id!=o.id){
                    list.add(o);
                }
            }
            PrivateSpotStore.getInstance().setSpots(new SpotList(list));

            ArrayList<SportFileItem> p = new ArrayList<>();
            for(SportFileItem o: AppDataStore.getInstance().getSpots().items){
                if(spot.spot.id!=o.id){
                    p.add(o);
                }
            }
            AppDataStore.getInstance().setSpots(new SpotList(p));
        }
        if(activityRef!=null&&activityRef.get()!=null){
            if (activityRef.get().currentFragment instanceof SportPrivateFragment) {
                ((SportPrivateFragment) activityRef.get().currentFragment).refresh();
            }
        }
        if(activityRef!=null&&activityRef.get()!=null){
            if (activityRef.get().currentFragment instanceof PublicSportFragment) {
                ((PublicSportFragment) activityRef.get().currentFragment).scheduleListReload();
            }
        }
    }
    /**
     * Handles a DEVICE "online" message by replacing the session user, the categories and both
     * spot lists wholesale from the bundle, and then notifying the three fragments that show them.
     */
    private void applyProjectSync(String json) {
        DeviceSyncMessage syncBundle = new Gson().fromJson(json, DeviceSyncMessage.class);
        SessionManager.getInstance().setUser(syncBundle.user);
        CategoryRepository.getInstance().setCategories(syncBundle.getCategories());
        PrivateSpotStore.getInstance().setSpots(syncBundle.getPrivateSpots());
        AppDataStore.getInstance().setSpots(syncBundle.getPublicSpots());
        if(activityRef!=null&&activityRef.get()!=null){
            if (activityRef.get().currentFragment instanceof OnlineFragment) {
                ((OnlineFragment) activityRef.get().currentFragment).scheduleRefresh();
            }
        }
        if(activityRef!=null&&activityRef.get()!=null){
            if (activityRef.get().currentFragment instanceof SportPrivateFragment) {
                ((SportPrivateFragment) activityRef.get().currentFragment).refresh();
            }
        }
        if(activityRef!=null&&activityRef.get()!=null){
            if (activityRef.get().currentFragment instanceof PublicSportFragment) {
                ((PublicSportFragment) activityRef.get().currentFragment).scheduleListReload();
            }
        }
    }
    /**
     * Applies a WEB update to one spot by id, keeping list order. A private spot is replaced or
     * appended in the private store and removed from the public one. A public spot is replaced or
     * appended in the public store, but only replaced in the private store. Any other visibility
     * replaces it in the private store and removes it from the public one. For example, public id
     * 4 with private [2,4] and public [4,9] gives public [new4,9] and private [2,new4].
     */
    private void updateSpot(String json) {
        SpotMessage response = new Gson().fromJson(json, SpotMessage.class);
        if (response.spot.visibility.equals("private")) {
            //update private
            boolean insert = true;

            ArrayList<SportFileItem> list = new ArrayList<>();
            for (SportFileItem o : PrivateSpotStore.getInstance().getSpots().items) {
                if (response.spot.id == o.id) {
                    if (insert)
                        insert = false;
                }
                if (response.spot.id == o.id) {
                    list.add(response.spot);
                } else {
                    list.add(o);
                }
            }
            if (insert) {
                list.add(response.spot);
            }

            PrivateSpotStore.getInstance().setSpots(new SpotList(list));

            //update public;
            ArrayList<SportFileItem> p = new ArrayList<>();
            for (SportFileItem o : AppDataStore.getInstance().getSpots().items) {
                if (response.spot.id != o.id) {
                    p.add(o);
                }
            }
            AppDataStore.getInstance().setSpots(new SpotList(p));


        } else if (response.spot.visibility.equals("public")) {
            boolean insert = true;

            ArrayList<SportFileItem> p = new ArrayList<>();
            for (SportFileItem o : AppDataStore.getInstance().getSpots().items) {
                if (response.spot.id == o.id) {
                    if (insert)
                        insert = false;
                }
                if (response.spot.id == o.id) {
                    p.add(response.spot);
                } else {
                    p.add(o);
                }
            }
            if (insert) {
                p.add(response.spot);
            }

            AppDataStore.getInstance().setSpots(new SpotList(p));

            // The private list is only patched where the id already exists, so a public spot never
            // enters the private store here.
            ArrayList<SportFileItem> list = new ArrayList<>();
            for (SportFileItem o : PrivateSpotStore.getInstance().getSpots().items) {
                if (response.spot.id == o.id) {
                    list.add(response.spot);
                } else {
                    list.add(o);
                }
            }
            PrivateSpotStore.getInstance().setSpots(new SpotList(list));

        } else {
            //update private
            ArrayList<SportFileItem> list = new ArrayList<>();
            for (SportFileItem o : PrivateSpotStore.getInstance().getSpots().items) {
                if (response.spot.id == o.id) {
                    list.add(response.spot);
                } else {
                    list.add(o);
                }
            }
            PrivateSpotStore.getInstance().setSpots(new SpotList(list));
            //update public;
            ArrayList<SportFileItem> p = new ArrayList<>();
            for (SportFileItem o : AppDataStore.getInstance().getSpots().items) {
                if (response.spot.id != o.id) {
                    p.add(o);
                }
            }
            AppDataStore.getInstance().setSpots(new SpotList(p));
        }
        if(activityRef!=null&&activityRef.get()!=null){
            if (activityRef.get().currentFragment instanceof SportPrivateFragment) {
                ((SportPrivateFragment) activityRef.get().currentFragment).refresh();
            }
        }
        if(activityRef!=null&&activityRef.get()!=null){
            if (activityRef.get().currentFragment instanceof PublicSportFragment) {
                ((PublicSportFragment) activityRef.get().currentFragment).scheduleListReload();
            }
        }
    }
    /**
     * Replaces the category with the same id in place, or appends it when none matches. For
     * example, [1,2] updated with id 3 gives [1,2,3], while id 2 gives [1,new2]. The repository is
     * written before MusicPlayer refreshes its playlist and before the four fragment checks, so
     * all of them read the new list.
     */
    private void updateProject(String json) {
        CategoryMessage response = new Gson().fromJson(json, CategoryMessage.class);
        Category item = new Category(response.category);
        ArrayList<Category> list = new ArrayList<>();
        boolean insert = true;
        for (Category o : CategoryRepository.getInstance().getData().categories) {
            if (item.id == o.id) {
                if (insert)
                    insert = false;
            }
            if (item.id == o.id) {
                list.add(item);
            } else {
                list.add(o);
            }
        }

        if (insert) {
            list.add(item);
        }
        CategoryRepository.getInstance().setCategories(new CategoryList(list));
        MusicPlayer.getInstance().refreshPlaylist();
        if(activityRef!=null&&activityRef.get()!=null){
            if (activityRef.get().currentFragment instanceof OnlineFragment) {
                ((OnlineFragment) activityRef.get().currentFragment).scheduleRefresh();
            }
        }
        if(activityRef!=null&&activityRef.get()!=null){
            if (activityRef.get().currentFragment instanceof MainMenuFragment) {
                ((MainMenuFragment) activityRef.get().currentFragment).onPhotosChanged();
            }
        }
        if(activityRef!=null&&activityRef.get()!=null){
            if (activityRef.get().currentFragment instanceof LiveMusicFragment) {
                ((LiveMusicFragment) activityRef.get().currentFragment).rebuildAdapter();
            }
        }
        if(activityRef!=null&&activityRef.get()!=null){
            if (activityRef.get().currentFragment instanceof OnlinePlayingFragment) {
                ((OnlinePlayingFragment) activityRef.get().currentFragment).refreshList();
            }
        }

    }
    /**
     * Parses the same JSON twice: as UserStatusMessage for the status and session update, and as
     * UserMessage for the copy saved in prefs. The stored LoginResponse keeps its menuMode and
     * access data and only has its user replaced.
     */
    private void updateUser(String json) {
        UserStatusMessage userUpdated = new Gson().fromJson(json, UserStatusMessage.class);
        UserMessage user = new Gson().fromJson(json,UserMessage.class);

        // The stored mobile user data must parse to a LoginResponse, because its fields are used
        // right away.
        LoginResponse userStored = new Gson().fromJson(UserPrefs.getInstance().getMobileUserData(), LoginResponse.class);
        userStored.user = user.user;
        UserPrefs.getInstance().setMobileUserData(new Gson().toJson(userStored));

        if(activityRef!=null&&activityRef.get()!=null) {
            // A "block" status always switches to BlockUserFragment. Otherwise, a user sitting on
            // the block screen is sent back to the menu that menuMode selects, and other users are
            // sent to login when the stored response lacks access for that mode.
            if (userUpdated.user.status.equals("block")) {
                activityRef.get().switchFragment(new BlockUserFragment());
            } else {
                if (activityRef.get().currentFragment instanceof BlockUserFragment) {
                    if (userStored.menuMode) {
                        activityRef.get().switchFragment(new MenuFragment());
                    } else {
                        activityRef.get().switchFragment(new MainMenuFragment());

                    }
                    // The toast text places the user's code between fixed escaped text.
                    String msg = "\u0e04\u0e38\u0e13\u0e16\u0e39\u0e01\u0e1b\u0e25\u0e14\u0e25\u0e47\u0e2d\u0e04 \ud83d\udd13 ID \ud83d\ude9a "+user.user.code+" \u0e41\u0e25\u0e49\u0e27\u0e22\u0e34\u0e19\u0e14\u0e35\u0e14\u0e49\u0e27\u0e22 \ud83d\ude4b \u0e04\u0e48\u0e30";
                    ToastUtil.show(activityRef.get().displayLayout,msg,1,false);
                } else {
                    if(userStored.menuMode){
                        if(!userStored.hasMenuAccess()){
                            activityRef.get().switchFragment(new LoginFragment());
                        }

                    }else{
                        if(!userStored.hasMainAccess()){
                            activityRef.get().switchFragment(new LoginFragment());
                        }
                    }
                }
            }
        }
        // The session key is copied from the stored response into the updated user before it
        // becomes the session user, so the key persists across this update.
        userUpdated.user.sessionKey=userStored.getSessionKey();
        SessionManager.getInstance().setUser(userUpdated.user);
    }
    @Override
    public void onClose(int code, String reason, boolean remote) {
        if(activityRef.get()!=null){
            activityRef.get().updateStatusIndicator(1);
        }
        if(pollThread==null || pollThread.getState()== Thread.State.TERMINATED) {
            pollThread = new PollingThread();
            pollThread.start();
        }
    }
    /**
     * Same as onClose, but with indicator 2.
     */
    @Override
    public void onError(Exception ex) {
        if(activityRef.get()!=null) {
            activityRef.get().updateStatusIndicator(2);
        }
        if(pollThread==null || pollThread.getState()== Thread.State.TERMINATED) {
            pollThread = new PollingThread();
            pollThread.start();
        }
    }
    /**
     * Null or empty frames are ignored. Otherwise the frame is parsed as a StreamMessage and only
     * the first matching branch runs: DEVICE sync with action "online", MOBILE sync, MOBILE
     * upload, MOBILE image, then WEB. Messages that match no branch are dropped.
     */
    @Override
    public void onMessage(String json) {
        if(json!=null&&!json.isEmpty()) {

            if (new Gson().fromJson(json, StreamMessage.class) != null) {
                StreamMessage stream = new Gson().fromJson(json, StreamMessage.class);
                if (stream.isSyncFrom("DEVICE") && stream.action.equals("online")) {
                    applyProjectSync(json);
                } else if (stream.isSyncFrom("MOBILE")) {
                    // A MOBILE sync replaces only the user and the categories, and leaves both
                    // spot stores as they are.
                    MobileSyncMessage response = new Gson().fromJson(json, MobileSyncMessage.class);
                    SessionManager.getInstance().setUser(response.user);
                    CategoryRepository.getInstance().setCategories(response.getCategories());
                    if(activityRef!=null&&activityRef.get()!=null){
                        if (activityRef.get().currentFragment instanceof MainMenuFragment) {
                            ((MainMenuFragment) activityRef.get().currentFragment).onPhotosChanged();
                        }
                    }
                } else if (stream.isUploadFrom("MOBILE")) {
                    if(activityRef!=null&&activityRef.get()!=null) {
                        if (activityRef.get().currentFragment instanceof SpotUploadFragment) {
                            ((SpotUploadFragment) activityRef.get().currentFragment).displayResult(new Gson().fromJson(json, UploadResponse.class));
                        }
                    }
                } else if (stream.isImageFrom("MOBILE")) {
                    // Image events are counted only while MainMenuFragment is current, so events
                    // that arrive on other screens are not recorded.
                    if(activityRef!=null&&activityRef.get()!=null){
                        if (activityRef.get().currentFragment instanceof MainMenuFragment) {
                            TrackingEnvelope event = new Gson().fromJson(json,TrackingEnvelope.class);
                            // The key joins the device id and the camera name with an underscore.
                            // For example, device "d1" and camera "front" give "d1_front", whose
                            // stored count then goes up by one.
                            String key = event.detail.device.id+"_"+event.detail.camera.name;

                            //store each image key
                            UserPrefs.getInstance().addImageKey(key);
                            //store number of images for the key
                            UserPrefs.getInstance().setIntValue(key,UserPrefs.getInstance().getIntValue(key)+1);

                            // If the preview dialog with this tag is open it is told the image was
                            // sent; otherwise the menu fragment reloads its photos. The cast
                            // assumes that any child with this tag is a CameraPreviewDialog.
                            CameraPreviewDialog cameraPreviewDialog = (CameraPreviewDialog)activityRef.get().currentFragment.getChildFragmentManager().findFragmentByTag("dialog_preview_camera");
                            if(cameraPreviewDialog!=null){
                                cameraPreviewDialog.notifySent();
                            }else{
                                ((MainMenuFragment) activityRef.get().currentFragment).onPhotosChanged();
                            }
                        }
                    }
                } else if (stream.source.equals("WEB")) {
                    //"insert", "update", "delete"
                    switch (stream.action) {
                        case "insert":
                            // Only spot_data inserts are handled; inserts to other tables are
                            // ignored.
                            if (stream.table.equals("spot_data")) {
                                upsertSpot(json);
                            }
                            break;
                        case "update":
                            if (stream.table.equals("project_data")) {
                                updateProject(json);
                            }
                            if (stream.table.equals("spot_data")) {
                                updateSpot(json);
                            }
                            if (stream.table.equals("user_data")) {
                                updateUser(json);
                            }
                            break;
                        case "delete":
                            if (stream.table.equals("project_data")) {
                                removeProjects(json);
                            }
                            if (stream.table.equals("spot_data")) {
                                removeSpots(json);
                            }
                            if (stream.table.equals("user_data")) {
                                // removeUser also closes the socket, so any user_data delete
                                // disconnects this client while an activity is held.
                                removeUser(json);
                            }
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        // Status indicator 0 is skipped while the block screen is shown, and in that case the live
        // streams are not refreshed either.
        if(activityRef.get()!=null) {
            if (!(activityRef.get().currentFragment instanceof BlockUserFragment)) {
                activityRef.get().updateStatusIndicator(0);
                if (activityRef != null && activityRef.get() != null) {
                    if (activityRef.get().currentFragment instanceof LiveMusicFragment) {
                        ((LiveMusicFragment) activityRef.get().currentFragment).refreshStreams();
                    }
                }
            }
        }
    }
    //when no internet.
    public void closeConnection() {
        // Closes the shared client with UNEXPECTED_CONDITION, not necessarily this object, and
        // only when one exists.
        if (instance!=null) {
            instance.close(CloseFrame.UNEXPECTED_CONDITION, "not internet");
        }

        // Dropping this reference does not stop a running PollingThread; that thread keeps looping
        // until its own condition fails or the socket opens.
        if (pollThread!=null) {
            pollThread = null;
        }
        // Nulling the shared client makes the next getInstance call build and configure a new one.
        if (instance!=null){
            instance=null;
        }
    }
    /**
     * Works on the shared instance, which must be non-null. A closed socket goes through
     * reconnectIfNeeded, a socket that is neither closed nor open gets its first connect, and an
     * open socket is left untouched.
     */
    public void connectIfNeeded(){
        if (instance.isClosed()) {
            //reconnect
            reconnectIfNeeded();
        }else if(!instance.isOpen()){
            //first time connect.
            instance.connect();
        }
    }
    /**
     * Reconnects only when the socket is closed or closing; sockets that are open or not yet
     * connected are left as they are.
     */
    public void reconnectIfNeeded() {
        if (instance.isClosed()|| instance.isClosing()) {
            instance.reconnect();
        }
    }
    /**
     * Unlike closeConnection, this keeps the shared instance, so the poller can later revive the
     * same client with reconnectIfNeeded.
     */
    public void handleNoInternet() {
        if(activityRef!=null&&activityRef.get()!=null){
            if(activityRef.get().currentFragment instanceof LiveMusicFragment){
                ((LiveMusicFragment) activityRef.get().currentFragment).scheduleAdapterUpdate();
            }
        }
        // instance must be non-null here; the close code and reason match those used by
        // closeConnection.
        instance.close(CloseFrame.UNEXPECTED_CONDITION, "not internet");

        if (pollThread!=null) {
            pollThread = null;
        }
    }
}
