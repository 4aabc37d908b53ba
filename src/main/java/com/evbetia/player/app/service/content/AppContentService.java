/*
 * Fetches the screen list from the app server over HTTPS, adding the current user session's
 * parameters to the request, parses the JSON reply with Gson, sorts the screens by name and passes
 * them to listeners through a result dispatcher. A failed status, a missing list or an exception
 * while handling the reply goes to the same dispatcher's error path. The most recently received
 * list is kept in a field.
 */
package com.evbetia.player.app.service.content;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.service.AbstractHttpService;
import com.evbetia.player.app.service.ServiceResultDispatcher;
import com.evbetia.player.app.service.user.UserService;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppContentService extends AbstractHttpService {
  public static final String SERVER_URI = "Server/screen/";
  public static final String LIST_SCREENS_URI = SERVER_URI + "screens";

  UserService userService;
  List<ScreenEntity> screens = new ArrayList<ScreenEntity>();
  ServiceResultDispatcher<List<ScreenEntity>> screenListListeners;

  public AppContentService(IAppContext appContext) {
    super(appContext);
    screenListListeners = new ServiceResultDispatcher<>(appContext);
    userService = appContext.getUserService();
  }

  public AsyncRequestToken listScreens() throws Exception {
    final Map<String, String> params = new HashMap<>(2);
    // The user service fills the map with its session parameters before the request is sent.
    userService.getSessionParams(params);

    return httpsGet(appContext.getAppServerUrl(LIST_SCREENS_URI), params, new IResultHandler() {
      public void onResult(AsyncRequestToken request, String data, HttpURLConnection connection) {
        try {
          Gson gson = new Gson();
          ScreenResult response = gson.fromJson(new StringReader(data), ScreenResult.class);
          if(!response.isSuccessfull()) {
            onError(request,  new Exception(data), response.getMessage("Screen list has failed"));
            return;
          }
          // The field is replaced before the null check, so a reply without a list leaves it null.
          screens = response.screenList;
          if(screens == null) {
            onError(request,  new Exception(data),  response.getMessage("Screen data error"));
            return;
          }
          // An exception thrown while sorting is caught below and reported as an error.
          Collections.sort(screens, new Comparator<ScreenEntity>() {
            @Override
            public int compare(ScreenEntity left, ScreenEntity right) {
              return  left.name.compareTo(right.name);
            }
          });
          // Listeners receive the same list object that the field holds.
          screenListListeners.dispatchResult(request, screens);
        } catch (Exception ex) {
          onError(request, ex, "Login data error");
        }
      }
      public void onError(AsyncRequestToken request, Exception ex, String errorMessage) {
        screenListListeners.dispatchError(request, ex, errorMessage);
      }
    });

  }
  /**
   * The dispatcher returned here delivers both the results and the errors of listScreens.
   */
  public ServiceResultDispatcher<List<ScreenEntity>> getScreenListListeners() {
    return screenListListeners;
  }

  /**
   * Gson fills screenList from the JSON field of the same name. The success flag and message come
   * from ResultEntity.
   */
  static class ScreenResult extends ResultEntity {
    public List<ScreenEntity> screenList;
  }
}
