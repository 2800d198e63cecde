/*
 * Acts as the app's single client for the track server. It keeps stored credentials, a
 * time-limited session flag and the last downloaded track list, and turns each server call into
 * callbacks on a handler supplied by the caller. The wrappers for user info, track list, access
 * change, delete, send and get first create the HTTP client if needed. When hasSesion() is false,
 * each of them logs in again with the email and password held in userInfo, and runs the matching
 * private request only if that login succeeds; a failed login reaches the handler as that
 * handler's AUTHORIZATION_ERROR code. Credentials persist as JSON in the AuthorizationInfo
 * preferences, while the session time and the track list live only in memory.
 */
package com.fenrebex.trackkit.server;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.server.track.ServerDownloadedTrack;
import com.fenrebex.trackkit.server.track.ServerListTrack;
import com.fenrebex.trackkit.server.track.ServerSendFile;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * An enum with one constant gives one shared instance whose constructor runs once, on first
 * access, so the stored credentials are loaded before any request method can run.
 */
public enum ServerManager {
  INSTANCE;

  /**
   * Sent as the version parameter of the track-list and user-info requests; the send and get URLs
   * carry version=1 in their query string instead, so changing this value does not affect those
   * two requests.
   */
  private final int API_VERSION = 1;
  /**
   * Base of every endpoint path; a trackkit.server.url system property, if set when the enum is
   * initialized, replaces the built-in default.
   */
  private final String SERVER_URL = System.getProperty("trackkit.server.url", "https://www.mapservice.example/maps_s3");
  /**
   * Created lazily by initClient; the private track-list, user-info and change-access requests
   * never create it themselves and depend on their public wrappers having done so first.
   */
  private AsyncHttpClient client;
  /**
   * Holds the email and password used for automatic re-login, plus profile data from the server;
   * null until loaded from preferences or set by a successful login.
   */
  private UserInfo userInfo = null;
  private final String PREFS_NAME = "AuthorizationInfo";
  /**
   * Set only when a login reply is AUTHORIZED and never persisted, so after the process restarts
   * hasSesion() is false and the next wrapped request logs in again.
   */
  private Date authorizationDate = null;
  private SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  /**
   * Only the handle of the most recent send or get request is kept; a newer request overwrites the
   * older one, so cancelSendTrack and cancelGetTrack can reach only the latest.
   */
  private RequestHandle sendTrackRequestHandler = null;
  private RequestHandle getTrackRequestHandler = null;
  /**
   * Null means no list has been loaded yet or logOut has run; an empty list means the server
   * answered that the user has no tracks.
   */
  public ArrayList<ServerListTrack> tracks = null;

  /**
   * Loading runs during enum initialization, so a failure is only reported to Debugger and leaves
   * userInfo null instead of failing the class itself.
   */
  ServerManager() {
    try {
      loadAuthorizationInfo();
    } catch (Exception e) {
      new Debugger(e, this);
    }
  }

  /**
   * Called whenever client is null before a request; if construction throws, client stays null and
   * the next caller tries again.
   */
  private void initClient() {
    try {
      // Default scheme registry, so server certificates are verified
      client = new AsyncHttpClient(false, 80, 443);
      // Both values are in milliseconds: 30000 gives 30 seconds to connect and 30 seconds to wait
      // for the response.
      client.setTimeout(30000);
      client.setResponseTimeout(30000);
    } catch (Exception e) {
      new Debugger(e, this);
    }
  }

  /**
   * Load user info from shared preferences
   */
  private void loadAuthorizationInfo() {
    try {
      SharedPreferences settings = LSApplication.getActivityContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      Gson gson = new Gson();
      // On first launch the key is missing, getString returns null, and Gson returns null for null
      // input, so userInfo stays null rather than becoming an empty object.
      userInfo = gson.fromJson(settings.getString("userInfo", null), UserInfo.class);
    } catch (Exception e) {
      new Debugger(e, this);
    }
  }

  /**
   * Server API group
   */
  private void requestTrackListFromServer(final ServerManagerTrackListHandler delegate) {
    // Needs the client to exist and a live session. The parsed list is stored in the shared tracks
    // field before delegate.successful() runs, so the handler reads the result through that field
    // rather than from the callback.
    try {
      RequestParams params = new RequestParams();
      params.put("action", "track_list");
      params.put("dev", "android");
      params.put("version", API_VERSION);
      client.get(SERVER_URL + "/php/queryHandler.php", params, new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, String responseString) {
          // With a null delegate the reply is not parsed at all, so tracks keeps its previous
          // value.
          if (delegate != null) {
            if (responseString.equals("API_NOT_SUPPORTED")) {
              delegate.error(ServerManagerTrackListHandler.TRACK_LIST_ERRORS.API_NOT_SUPPORTED, LSApplication.getAppContext().getString(R.string.api_not_support));
            } else if (responseString.equals("WRONG_CREDENTIALS")) {
              delegate.error(ServerManagerTrackListHandler.TRACK_LIST_ERRORS.WRONG_CREDENTIALS, LSApplication.getAppContext().getString(R.string.load_track_wrong_credentials));
            } else if (responseString.equalsIgnoreCase("false")) {
              tracks = new ArrayList<ServerListTrack>();
              delegate.successful();
            } else {
              try {
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // ServerListTrack items rather than generic maps.
                Type collectionType = new TypeToken<ArrayList<ServerListTrack>>() {
                }.getType();
                tracks = (ArrayList<ServerListTrack>) new Gson().fromJson(responseString, collectionType);
                delegate.successful();
              } catch (JsonSyntaxException e) {
                // Malformed JSON is reported under INTERNET_ERROR, the same code a network failure
                // uses, with the parser message appended.
                delegate.error(ServerManagerTrackListHandler.TRACK_LIST_ERRORS.INTERNET_ERROR, LSApplication.getAppContext().getString(R.string.cant_load_tracks) + ". " + e.getMessage());
              }
            }
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
          if (delegate != null) {
            delegate.error(ServerManagerTrackListHandler.TRACK_LIST_ERRORS.INTERNET_ERROR, LSApplication.getAppContext().getString(R.string.cant_load_tracks) + ". " + throwable.getMessage());
          }
        }
      });
    } catch (Exception e) {
      new Debugger(e, this);
    }
  }

  /**
   * NOT_AUTHORIZED maps to NOT_AUTHORIZED_ERROR, and an empty reply or unparseable JSON maps to
   * ERROR. Any other reply replaces userInfo and is saved to preferences before successful() runs.
   */
  private void requestUserInfoFromServer(final ServerManagerUserInfoRequestHandler delegate) {
    try {
      RequestParams params = new RequestParams();
      params.put("action", "user_info");
      params.put("dev", "android");
      params.put("version", API_VERSION);
      client.get(SERVER_URL + "/php/queryHandler.php", params, new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, String responseString) {
          if (delegate != null) {
            if (responseString.length() > 0) {
              if (responseString.equals("NOT_AUTHORIZED")) {
                delegate.error(ServerManagerUserInfoRequestHandler.USER_INFO_ERRORS.NOT_AUTHORIZED_ERROR, "Not authorized");
              } else {
                Gson gson = new Gson();
                UserInfo ui;
                try {
                  ui = gson.fromJson(responseString, UserInfo.class);
                } catch (JsonSyntaxException e) {
                  delegate.error(ServerManagerUserInfoRequestHandler.USER_INFO_ERRORS.ERROR, "User info load error");
                  return;
                }
                // Only the stored password is carried over to the parsed profile, so saved
                // credentials still allow automatic re-login; every other field comes from the
                // server reply.
                if (userInfo != null) {
                  ui.setPassword(userInfo.getPassword());
                }
                userInfo = ui;
                ServerManager.INSTANCE.saveUserInfo();
                delegate.successful();
              }
            } else {
              delegate.error(ServerManagerUserInfoRequestHandler.USER_INFO_ERRORS.ERROR, "User info load error");
            }
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
          if (delegate != null) {
            delegate.error(ServerManagerUserInfoRequestHandler.USER_INFO_ERRORS.INTERNET_ERROR, LSApplication.getAppContext().getString(R.string.cant_get_data) + ". " + throwable.getMessage());
          }
        }
      });
    } catch (Exception e) {
      new Debugger(e, this);
    }
  }

  /**
   * The boolean becomes the type parameter: true sends public, false sends private. Only a reply
   * of exactly 1 succeeds; the four known words get their own codes, and any other text is passed
   * on as the message.
   */
  private void requestChangeAccessFromServer(final ServerManagerChangeAccessHandler delegate, int id, final boolean access) {
    try {
      String type;
      if (access) {
        type = "public";
      } else {
        type = "private";
      }
      RequestParams params = new RequestParams();
      params.put("action", "change_access");
      params.put("track", id);
      params.put("type", type);
      client.get(SERVER_URL + "/php/queryHandler.php", params, new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, String responseString) {
          if (delegate != null) {
            if (responseString.equals("1")) {
              delegate.successful();
            } else if (responseString.equals("NOT_AUTHORIZED")) {
              delegate.error(ServerManagerChangeAccessHandler.CHANGE_ACCESS_ERRORS.NOT_AUTHORIZED, "Not authorized");
            } else if (responseString.equals("READONLY")) {
              delegate.error(ServerManagerChangeAccessHandler.CHANGE_ACCESS_ERRORS.READONLY, "Readonly");
            } else if (responseString.equals("DELETED")) {
              delegate.error(ServerManagerChangeAccessHandler.CHANGE_ACCESS_ERRORS.DELETED, "Deleted");
            } else if (responseString.equals("NOT_FOUND")) {
              delegate.error(ServerManagerChangeAccessHandler.CHANGE_ACCESS_ERRORS.NOT_FOUND, "Not found");
            } else {
              delegate.error(ServerManagerChangeAccessHandler.CHANGE_ACCESS_ERRORS.ERROR, responseString);
            }
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
          if (delegate != null) {
            delegate.error(ServerManagerChangeAccessHandler.CHANGE_ACCESS_ERRORS.INTERNET_ERROR, LSApplication.getAppContext().getString(R.string.cant_get_data) + ". " + throwable.getMessage());
          }
        }
      });
    } catch (Exception e) {
      new Debugger(e, this);
    }
  }

  /**
   * A null list sends nothing and never calls the delegate. Otherwise the tracks are reduced to
   * their integer ids and posted as the tracks parameter of the multiple-delete action.
   */
  private void requestDeleteTrackFromServer(final ServerManagerDeleteHandler delegate, ArrayList<ServerListTrack> tracksIds) {
    if (tracksIds != null) {
      try {
        if (client == null) {
          initClient();
        }
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (ServerListTrack track : tracksIds) {
          ids.add(track.getId());
        }
        RequestParams params = new RequestParams();
        params.put("tracks", ids);
        client.post(SERVER_URL + "/php/queryHandler.php?action=delete&track=multiple", params, new TextHttpResponseHandler() {
          @Override
          public void onSuccess(int statusCode, Header[] headers, String responseString) {
            // The reply is read as a count of deleted tracks. For example, 3 parses to num 3 and
            // succeeds, while 0 or any non-number leaves num at 0 and, unless it is one of the
            // four known words, ends in ERROR with the raw reply.
            int num = 0;
            try {
              num = Integer.valueOf(responseString);
            } catch (NumberFormatException e) {
              num = 0;
            }
            if (responseString.equals("NOT_AUTHORIZED")) {
              delegate.error(ServerManagerDeleteHandler.DELETE_ERRORS.NOT_AUTHORIZED, LSApplication.getAppContext().getString(R.string.delete_track_no_authorized));
            } else if (responseString.equals("READONLY")) {
              delegate.error(ServerManagerDeleteHandler.DELETE_ERRORS.READONLY, LSApplication.getAppContext().getString(R.string.delete_track_read_only));
            } else if (responseString.equals("DELETED")) {
              delegate.error(ServerManagerDeleteHandler.DELETE_ERRORS.DELETED, LSApplication.getAppContext().getString(R.string.cant_delete_track));
            } else if (responseString.equals("NOT_FOUND")) {
              delegate.error(ServerManagerDeleteHandler.DELETE_ERRORS.NOT_FOUND, LSApplication.getAppContext().getString(R.string.cant_delete_track));
            } else if (num > 0) {
              delegate.successful();
            } else {
              delegate.error(ServerManagerDeleteHandler.DELETE_ERRORS.ERROR, responseString);
            }
          }

          @Override
          public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            if (delegate != null) {
              delegate.error(ServerManagerDeleteHandler.DELETE_ERRORS.INTERNET_ERROR, LSApplication.getAppContext().getString(R.string.cant_get_data) + ". " + throwable.getMessage());
            }
          }
        });
      } catch (Exception e) {
        new Debugger(e, this);
      }
    }
  }

  /**
   * Only entries that are non-null and whose file exists are attached, each as a multipart part
   * named by ServerSendFile.getName(). If no entry qualifies, the POST is still sent, with no
   * files.
   */
  private void requestSendTrackFromServer(final ServerManagerSendTrackHandler delegate, ArrayList<ServerSendFile> files) {
    if (files != null) {
      try {
        if (client == null) {
          initClient();
        }
        RequestParams params = new RequestParams();
        for (int i = 0; i < files.size(); i++) {
          ServerSendFile serverSendFile = files.get(i);
          if (serverSendFile != null && serverSendFile.getFile().exists()) {
            // The part key uses the list index, so skipped entries leave gaps: with entries 0 and
            // 2 present and entry 1 missing, the keys are files[0] and files[2].
            params.put(String.format("files[%d]", i), serverSendFile.getFile(), "multipart/form-data", serverSendFile.getName());
          }
        }

        // The handle is stored so that cancelSendTrack can stop this upload.
        sendTrackRequestHandler = client.post(SERVER_URL + "/php/queryHandler.php?action=put_track&dev=android&version=1", params, new TextHttpResponseHandler() {
          @Override
          public void onSuccess(int statusCode, Header[] headers, String responseString) {
            try {
              if (delegate != null) {
                if (responseString.equals("API_NOT_SUPPORTED")) {
                  delegate.error(ServerManagerSendTrackHandler.SEND_TRACK_ERRORS.API_NOT_SUPPORTED, LSApplication.getAppContext().getString(R.string.api_not_support));
                } else if (responseString.equals("WRONG_CREDENTIALS")) {
                  delegate.error(ServerManagerSendTrackHandler.SEND_TRACK_ERRORS.WRONG_CREDENTIALS, LSApplication.getAppContext().getString(R.string.load_track_wrong_credentials));
                } else {
                  // The JSON reply is read as a map. A status of ok in any letter case succeeds
                  // with the id value parsed as an integer; any other status passes on the errors
                  // value; a reply without a status passes on the raw text.
                  HashMap<String, String> values = (HashMap<String, String>) new Gson().fromJson(responseString, HashMap.class);
                  if (values != null && values.containsKey("status")) {
                    if (values.get("status").equalsIgnoreCase("ok")) {
                      delegate.successful(Integer.parseInt(values.get("id")));
                    } else {
                      delegate.error(ServerManagerSendTrackHandler.SEND_TRACK_ERRORS.ERROR, values.get("errors"));
                    }
                  } else {
                    delegate.error(ServerManagerSendTrackHandler.SEND_TRACK_ERRORS.ERROR, responseString);
                  }
                }
              }
            } catch (Exception e) {
              // Any exception while reading the reply, such as a non-numeric id, ends in ERROR
              // with the exception message and is also reported to Debugger.
              delegate.error(ServerManagerSendTrackHandler.SEND_TRACK_ERRORS.ERROR, e.getLocalizedMessage());
              new Debugger(e, this);
            }
          }

          @Override
          public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            if (delegate != null) {
              delegate.error(ServerManagerSendTrackHandler.SEND_TRACK_ERRORS.INTERNET_ERROR, LSApplication.getAppContext().getString(R.string.cant_get_data) + ". " + throwable.getMessage());
            }
          }

          @Override
          public void onProgress(long bytesWritten, long totalSize) {
            if (delegate != null) {
              // Integer percentage capped at 100: 512 of 2048 bytes gives 100 * 512 = 51200, and
              // 51200 / 2048 = 25.
              long percent = Math.min((100 * bytesWritten) / totalSize, 100);
              delegate.progressUpdate((int) percent);
            }
          }

          @Override
          public void onCancel() {
            // Relays a cancel of this request, triggered through cancelSendTrack, to the handler
            // as canceled().
            if (delegate != null) {
              delegate.canceled();
            }
          }
        });
      } catch (Exception e) {
        new Debugger(e, this);
      }
    }
  }

  /**
   * Posts the track id and keeps the handle for cancelGetTrack. The reply is parsed into a
   * ServerDownloadedTrack and counts as success only when its status is ok in any letter case.
   */
  private void requestGetTrackFromServer(final int trackId, final ServerManagerGetTrackHandler delegate) {
    try {
      if (client == null) {
        initClient();
      }
      RequestParams params = new RequestParams();
      params.put("track_id", trackId);
      getTrackRequestHandler = client.post(SERVER_URL + "/php/queryHandler.php?action=get_track&dev=android&version=1", params, new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
          try {
            if (delegate != null) {
              if (responseString.equals("API_NOT_SUPPORTED")) {
                delegate.error(ServerManagerGetTrackHandler.GET_TRACK_ERRORS.API_NOT_SUPPORTED, LSApplication.getAppContext().getString(R.string.api_not_support));
              } else if (responseString.equals("WRONG_CREDENTIALS")) {
                delegate.error(ServerManagerGetTrackHandler.GET_TRACK_ERRORS.WRONG_CREDENTIALS, LSApplication.getAppContext().getString(R.string.load_track_wrong_credentials));
              } else {
                ServerDownloadedTrack track = (ServerDownloadedTrack) new Gson().fromJson(responseString, ServerDownloadedTrack.class);
                // Gson returns null for an empty reply; that case is reported as ERROR with the
                // raw text.
                if (track == null) {
                  delegate.error(ServerManagerGetTrackHandler.GET_TRACK_ERRORS.ERROR, responseString);
                } else {
                  if (track.getStatus().equalsIgnoreCase("ok")) {
                    delegate.successful(track);
                  } else {
                    delegate.error(ServerManagerGetTrackHandler.GET_TRACK_ERRORS.ERROR, track.getErrors());
                  }
                }
              }
            }
          } catch (Exception e) {
            // Any exception while handling the reply, such as a missing status, ends in ERROR with
            // its message and is also reported to Debugger.
            delegate.error(ServerManagerGetTrackHandler.GET_TRACK_ERRORS.ERROR, e.getLocalizedMessage());
            new Debugger(e, this);
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
          if (delegate != null) {
            delegate.error(ServerManagerGetTrackHandler.GET_TRACK_ERRORS.INTERNET_ERROR, LSApplication.getAppContext().getString(R.string.cant_get_data) + ". " + throwable.getMessage());
          }
        }

        @Override
        public void onProgress(long bytesWritten, long totalSize) {
          if (delegate != null) {
            long percent = Math.min((100 * bytesWritten) / totalSize, 100);
            delegate.progressUpdate((int) percent);
          }
        }

        @Override
        public void onCancel() {
          if (delegate != null) {
            delegate.canceled();
          }
        }
      });
    } catch (Exception e) {
      new Debugger(e, this);
    }
  }

  /**
   * End of server API group
   */

  public void saveUserInfo() {
    // Writes userInfo, password included, as one JSON string under the userInfo key. commit()
    // writes synchronously, so the value is stored when the call returns; a null userInfo writes
    // nothing and leaves the old value in place.
    try {
      if (userInfo != null) {
        SharedPreferences settings = LSApplication.getActivityContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("userInfo", new Gson().toJson(userInfo, UserInfo.class));
        editor.commit();
      }
    } catch (Exception e) {
      new Debugger(e, this);
    }
  }

  public void logOut() {
    // Clears every key in the AuthorizationInfo preferences, not only userInfo, and resets
    // credentials, session time and cached tracks; the HTTP client and the stored request handles
    // are kept.
    try {
      SharedPreferences settings = LSApplication.getActivityContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.clear();
      editor.commit();
      userInfo = null;
      tracks = null;
      authorizationDate = null;
    } catch (Exception e) {
      new Debugger(e, this);
    }
  }

  public void requestRegistration(final String name, final String email, final String password, final ServerManagerRegistrationHandler delegate) {
    // Registration does not log in. REGISTERED succeeds, REGISTRATION_ERROR is reported as
    // EMAIL_ERROR, and INPUT_NOT_VALID or any other reply is reported as ERROR; userInfo and the
    // session are left unchanged.
    try {
      if (client == null) {
        initClient();
      }
      RequestParams params = new RequestParams();
      params.put("name", name);
      params.put("password", password);
      params.put("email", email);
      client.post(SERVER_URL + "/php/registration.php?action=register", params, new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, String responseString) {
          if (delegate != null) {
            if (responseString.equals("REGISTERED")) {
              delegate.successful();
            } else if (responseString.equals("REGISTRATION_ERROR")) {
              delegate.error(ServerManagerRegistrationHandler.REGISTRATION_ERRORS.EMAIL_ERROR, LSApplication.getAppContext().getString(R.string.registration_error_message_email_is_used));
            } else if (responseString.equals("INPUT_NOT_VALID")) {
              delegate.error(ServerManagerRegistrationHandler.REGISTRATION_ERRORS.ERROR, LSApplication.getAppContext().getString(R.string.registration_error_message_registration));
            } else {
              delegate.error(ServerManagerRegistrationHandler.REGISTRATION_ERRORS.ERROR, responseString);
            }
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
          if (delegate != null) {
            delegate.error(ServerManagerRegistrationHandler.REGISTRATION_ERRORS.INTERNET_ERROR, LSApplication.getAppContext().getString(R.string.cant_get_data) + ". " + throwable.getMessage());
          }
        }
      });
    } catch (Exception e) {
      new Debugger(e, this);
    }
  }

  public void requestUserInfo(final ServerManagerUserInfoRequestHandler delegate) {
    // Without a live session, it logs in with the stored credentials and then fetches the profile.
    // userInfo must be non-null here; otherwise the resulting exception is only reported to
    // Debugger and the delegate is never called.
    try {
      if (client == null) {
        initClient();
      }
      if (hasSesion()) {
        requestUserInfoFromServer(delegate);
      } else {
        requestAuthorization(userInfo.getEmail(), userInfo.getPassword(), new ServerManagerAuthorizationHandler() {
          @Override
          public void successful() {
            requestUserInfoFromServer(delegate);
          }

          @Override
          public void error(AUTHORIZATION_ERRORS code, String message) {
            delegate.error(ServerManagerUserInfoRequestHandler.USER_INFO_ERRORS.AUTHORIZATION_ERROR, message);
          }
        });
      }
    } catch (Exception e) {
      new Debugger(e, this);
    }
  }

  public void requestAuthorization(final String email, final String password, final ServerManagerAuthorizationHandler delegate) {
    // On AUTHORIZED, the given email and password become the stored credentials and start a
    // 12-hour session through authorizationDate; any other reply leaves userInfo and
    // authorizationDate as they were.
    try {
      if (client == null) {
        initClient();
      }
      RequestParams params = new RequestParams();
      params.put("password", password);
      params.put("email", email);
      client.post(SERVER_URL + "/php/auth.php?action=login", params, new TextHttpResponseHandler() {

        @Override
        public void onSuccess(int i, Header[] headers, String responseString) {
          if (delegate != null) {
            if (responseString.equals("AUTHORIZED")) {
              // A first login creates a UserInfo to hold the credentials; its profile fields are
              // filled later, when requestUserInfo stores the server's profile.
              if (userInfo == null) {
                userInfo = new UserInfo();
              }
              userInfo.setEmail(email);
              userInfo.setPassword(password);
              // Credentials are saved before the session time is set and before successful() runs,
              // so they persist even if the request that follows the login fails.
              saveUserInfo();
              authorizationDate = new Date();
              delegate.successful();
            } else if (responseString.equals("WRONG_CREDENTIALS")) {
              delegate.error(ServerManagerAuthorizationHandler.AUTHORIZATION_ERRORS.WRONG_CREDENTIALS, "Wrong credentials");
            } else if (responseString.equals("EMPTY_CREDENTIALS")) {
              delegate.error(ServerManagerAuthorizationHandler.AUTHORIZATION_ERRORS.EMPTY_CREDENTIALS, "Empty credentials");
            } else if (responseString.equals("EMAIL_NOT_CONFIRMED")) {
              delegate.error(ServerManagerAuthorizationHandler.AUTHORIZATION_ERRORS.EMAIL_NOT_CONFIRMED, "Email not confirmed");
            } else {
              delegate.error(ServerManagerAuthorizationHandler.AUTHORIZATION_ERRORS.ERROR, responseString);
            }
          }
          // Every reply other than AUTHORIZED is reported to Debugger, even when no delegate was
          // given.
          if (!responseString.equals("AUTHORIZED")) {
            new Debugger(new Throwable(responseString), false, this, responseString);
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
          if (delegate != null) {
            delegate.error(ServerManagerAuthorizationHandler.AUTHORIZATION_ERRORS.INTERNET_ERROR, LSApplication.getAppContext().getString(R.string.cant_get_data) + ". " + throwable.getMessage());
          }
          new Debugger(throwable, false, this, responseString);
        }
      });
    } catch (Exception e) {
      new Debugger(e, this);
    }
  }

  public void requestPasswordRetrieve(String email, final ServerManagerPasswordRetrieveHandler delegate) {
    // Only RETRIVE_SENT succeeds; every other reply maps to ERROR. On a network failure the
    // message carries no exception text, unlike most other requests here.
    try {
      if (client == null) {
        initClient();
      }
      RequestParams params = new RequestParams();
      params.put("email", email);
      client.post(SERVER_URL + "/php/registration.php?action=request_retrive", params, new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, String responseString) {
          if (delegate != null) {
            if (responseString.equals("RETRIVE_SENT")) {
              delegate.successful();
            } else if (responseString.equals("INPUT_NOT_VALID")) {
              delegate.error(ServerManagerPasswordRetrieveHandler.PASSWORD_RETRIEVE_ERRORS.ERROR, "Input not valid");
            } else {
              delegate.error(ServerManagerPasswordRetrieveHandler.PASSWORD_RETRIEVE_ERRORS.ERROR, responseString);
            }
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
          if (delegate != null) {
            delegate.error(ServerManagerPasswordRetrieveHandler.PASSWORD_RETRIEVE_ERRORS.INTERNET_ERROR, LSApplication.getAppContext().getString(R.string.cant_get_data));
          }
        }
      });
    } catch (Exception e) {
      new Debugger(e, this);
    }
  }

  public void requestChangePassword(final String password, final String newPassword, final ServerManagerChangePasswordHandler delegate) {
    // Needs a non-null userInfo for the email. On UPDATED, the new password replaces the stored
    // one and is saved, so later automatic re-logins use it.
    try {
      if (client == null) {
        initClient();
      }
      RequestParams params = new RequestParams();
      params.put("password", password);
      params.put("email", userInfo.getEmail());
      params.put("password_new", newPassword);
      final String finalPassword = newPassword;
      client.post(SERVER_URL + "/php/registration.php?action=set_password", params, new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, String responseString) {
          if (delegate != null) {
            if (responseString.equals("UPDATED")) {
              userInfo.setPassword(finalPassword);
              saveUserInfo();
              delegate.successful();
            } else if (responseString.equals("WRONG_CREDENTIALS")) {
              delegate.error(ServerManagerChangePasswordHandler.CHANGE_PASSWORD_ERRORS.WRONG_CREDENTIALS, "Wrong credentials");
            } else {
              delegate.error(ServerManagerChangePasswordHandler.CHANGE_PASSWORD_ERRORS.ERROR, responseString);
            }
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
          if (delegate != null) {
            delegate.error(ServerManagerChangePasswordHandler.CHANGE_PASSWORD_ERRORS.INTERNET_ERROR, LSApplication.getAppContext().getString(R.string.cant_get_data));
          }
        }
      });
    } catch (Exception e) {
      new Debugger(e, this);
    }
  }

  public void requestTrackList(final ServerManagerTrackListHandler delegate) {
    // Unlike the other wrappers, this one first checks isHasAuthorizationInfo. Without a stored
    // email and password it sends no request and never calls the delegate.
    try {
      if (isHasAuthorizationInfo()) {
        if (client == null) {
          initClient();
        }
        if (hasSesion()) {
          requestTrackListFromServer(delegate);
        } else {
          requestAuthorization(userInfo.getEmail(), userInfo.getPassword(), new ServerManagerAuthorizationHandler() {
            @Override
            public void successful() {
              requestTrackListFromServer(delegate);
            }

            @Override
            public void error(AUTHORIZATION_ERRORS code, String message) {
              delegate.error(ServerManagerTrackListHandler.TRACK_LIST_ERRORS.AUTHORIZATION_ERROR, message);
            }
          });
        }
      }
    } catch (Exception e) {
      new Debugger(e, this);
    }
  }

  public void requestChangeAccess(final ServerManagerChangeAccessHandler delegate, final int id, final boolean access) {
    // Like the other wrappers, it re-logs in only when the 12-hour session has lapsed, then
    // forwards id and access unchanged.
    try {
      if (client == null) {
        initClient();
      }
      if (hasSesion()) {
        requestChangeAccessFromServer(delegate, id, access);
      } else {
        requestAuthorization(userInfo.getEmail(), userInfo.getPassword(), new ServerManagerAuthorizationHandler() {
          @Override
          public void successful() {
            requestChangeAccessFromServer(delegate, id, access);
          }

          @Override
          public void error(AUTHORIZATION_ERRORS code, String message) {
            delegate.error(ServerManagerChangeAccessHandler.CHANGE_ACCESS_ERRORS.AUTHORIZATION_ERROR, message);
          }
        });
      }
    } catch (Exception e) {
      new Debugger(e, this);
    }
  }

  public void requestTrackId(final ServerManagerGetTrackIdHadler delegate) {
    // Runs a two-step exchange with no session check. A handshake POST returns a number and a URL
    // separated by a semicolon; the computed answer is posted to that URL, whose reply carries an
    // id and a string.
    try {
      if (client == null) {
        initClient();
      }
      client.post(SERVER_URL + "/php/insert_track.php?action=handshake", new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, String responseString) {
          String[] splitArray = responseString.split(";");
          int token;
          try {
            // The first field multiplied by 45091 is the token; for example, a reply of 7;<url>
            // gives 315637. The int product wraps on overflow, since no range check is made.
            token = (Integer.parseInt(splitArray[0])) * 45091;
          } catch (NumberFormatException e) {
            // A non-numeric first field sets splitArray to null so the check below reports ERROR;
            // a reply with no semicolon reaches the same branch through length < 2.
            splitArray = null;
            token = 0;
          }
          if (splitArray == null || splitArray.length < 2) {
            if (delegate != null) {
              delegate.error(ServerManagerGetTrackIdHadler.GET_TRACK_ID_HANDLER.ERROR, LSApplication.getAppContext().getString(R.string.cant_get_data));
            }
            return;
          }
          // The decimal text of the token, for example "315637", goes through
          // AdditionalFunctions.md5 and is sent as the answer parameter.
          String md5Result = AdditionalFunctions.md5(String.valueOf(token));

          RequestParams params = new RequestParams();
          params.put("answer", md5Result);
          // This second request goes to the URL taken from the handshake reply, not to SERVER_URL.
          client.post(splitArray[1], params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String responseString) {
              if (responseString.equals("NOT_AUTHORIZED")) {
                delegate.error(ServerManagerGetTrackIdHadler.GET_TRACK_ID_HANDLER.ERROR, LSApplication.getAppContext().getString(R.string.authorization_error));
              } else if (responseString.equals("NO_ENTITY_ID_PRESENTED")) {
                delegate.error(ServerManagerGetTrackIdHadler.GET_TRACK_ID_HANDLER.NO_ENTITY_ID_PRESENTED, LSApplication.getAppContext().getString(R.string.cant_get_data) + " NO_ENTITY_ID_PRESENTED");
              } else {
                // A successful reply is read as id;text with the first field parsed as an int; for
                // example, 42;abc gives successful(42, "abc").
                String[] splitArray = responseString.split(";");
                if (delegate != null) {
                  delegate.successful(Integer.parseInt(splitArray[0]), splitArray[1]);
                }
              }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
              if (delegate != null) {
                delegate.error(ServerManagerGetTrackIdHadler.GET_TRACK_ID_HANDLER.INTERNET_ERROR, LSApplication.getAppContext().getString(R.string.cant_get_data));
              }
            }
          });
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
          if (delegate != null) {
            delegate.error(ServerManagerGetTrackIdHadler.GET_TRACK_ID_HANDLER.INTERNET_ERROR, LSApplication.getAppContext().getString(R.string.cant_get_data));
          }
        }
      });
    } catch (Exception e) {
      new Debugger(e, this);
    }
  }

  public void requestDeleteTrack(final ArrayList<ServerListTrack> tracksId, final ServerManagerDeleteHandler delegate) {
    // This request does not modify the cached tracks list; deleteServerTracks removes entries from
    // it separately.
    try {
      if (client == null) {
        initClient();
      }
      if (hasSesion()) {
        requestDeleteTrackFromServer(delegate, tracksId);
      } else {
        requestAuthorization(userInfo.getEmail(), userInfo.getPassword(), new ServerManagerAuthorizationHandler() {
          @Override
          public void successful() {
            requestDeleteTrackFromServer(delegate, tracksId);
          }

          @Override
          public void error(AUTHORIZATION_ERRORS code, String message) {
            delegate.error(ServerManagerDeleteHandler.DELETE_ERRORS.AUTHORIZATION_ERROR, message);
          }
        });
      }
    } catch (Exception e) {
      new Debugger(e, this);
    }
  }

  public void requestSendTrack(final ArrayList<ServerSendFile> files, final ServerManagerSendTrackHandler delegate) {
    // After a re-login the same file list is passed on unchanged; the upload handle becomes
    // available to cancelSendTrack only once requestSendTrackFromServer has posted.
    try {
      if (client == null) {
        initClient();
      }
      if (hasSesion()) {
        requestSendTrackFromServer(delegate, files);
      } else {
        requestAuthorization(userInfo.getEmail(), userInfo.getPassword(), new ServerManagerAuthorizationHandler() {
          @Override
          public void successful() {
            requestSendTrackFromServer(delegate, files);
          }

          @Override
          public void error(AUTHORIZATION_ERRORS code, String message) {
            delegate.error(ServerManagerSendTrackHandler.SEND_TRACK_ERRORS.AUTHORIZATION_ERROR, message);
          }
        });
      }
    } catch (Exception e) {
      new Debugger(e, this);
    }
  }

  public void requestGetTrack(final int trackId, final ServerManagerGetTrackHandler delegate) {
    // After a re-login the same track id is passed on; the download handle is stored only when
    // requestGetTrackFromServer posts.
    try {
      if (client == null) {
        initClient();
      }
      if (hasSesion()) {
        requestGetTrackFromServer(trackId, delegate);
      } else {
        requestAuthorization(userInfo.getEmail(), userInfo.getPassword(), new ServerManagerAuthorizationHandler() {
          @Override
          public void successful() {
            requestGetTrackFromServer(trackId, delegate);
          }

          @Override
          public void error(AUTHORIZATION_ERRORS code, String message) {
            delegate.error(ServerManagerGetTrackHandler.GET_TRACK_ERRORS.AUTHORIZATION_ERROR, message);
          }
        });
      }
    } catch (Exception e) {
      new Debugger(e, this);
    }
  }

  public boolean hasSesion() {
    // A session lasts 12 hours after the last successful login: 12 * 60 * 60 * 1000 = 43,200,000
    // ms, compared with the time elapsed since authorizationDate.
    return authorizationDate != null && (new Date().getTime() - authorizationDate.getTime()) < 12 * 60 * 60 * 1000;
  }

  public boolean hasServerTrackList() {
    // True after any loaded reply, including an empty list; false before loading and after logOut.
    return (tracks != null);
  }

  public boolean hasTracksInList() {
    return (tracks != null && tracks.size() > 0);
  }

  public UserInfo getUserInfo() {
    return userInfo;
  }

  public ServerListTrack getServerTrackWithServerID(int serverId) {
    // Linear scan that returns the first track whose id matches; returns null when the list is
    // null, empty or has no match.
    try {
      if (hasTracksInList()) {
        for (ServerListTrack track : tracks) {
          if (track.getId() == serverId) {
            return track;
          }
        }
      }
    } catch (Exception e) {
      new Debugger(e, this);
    }
    return null;
  }

  public void deleteServerTracks(ArrayList<ServerListTrack> tracksToDelete) {
    try {
      // Removes the given tracks from the cache using ServerListTrack equality. Nothing is removed
      // when the cache is null or smaller than the removal list, and a null argument is only
      // reported to Debugger.
      if (tracks != null && tracks.size() >= tracksToDelete.size()) {
        tracks.removeAll(tracksToDelete);
      }
    } catch (Exception e) {
      new Debugger(e, this);
    }
  }

  public boolean isUserInfo() {
    // True as soon as userInfo exists, even if its email or password is still null, unlike
    // isHasAuthorizationInfo.
    return userInfo != null;
  }

  public boolean isHasAuthorizationInfo() {
    // True only when userInfo, its email and its password are all non-null, which is the condition
    // requestTrackList checks before it attempts a re-login.
    boolean result = false;
    try {
      result = userInfo != null && userInfo.getEmail() != null && userInfo.getPassword() != null;
    } catch (Exception e) {
      new Debugger(e, this);
    }
    return result;
  }

  public void cancelSendTrack() {
    // run() is called directly instead of start(), so the cancel executes synchronously on the
    // calling thread; cancel(true) allows an upload already in progress to be interrupted.
    try {
      if (sendTrackRequestHandler != null) {
        Thread myThread = new Thread(new Runnable() {
          @Override
          public void run() {
            sendTrackRequestHandler.cancel(true);
          }
        });
        myThread.run();
      }
    } catch (Exception e) {
      new Debugger(e, this);
    }
  }

  public void cancelGetTrack() {
    // Same pattern as cancelSendTrack, applied to the latest download handle; it does nothing if
    // no get request has been made yet.
    try {
      if (getTrackRequestHandler != null) {
        Thread myThread = new Thread(new Runnable() {
          @Override
          public void run() {
            getTrackRequestHandler.cancel(true);
          }
        });
        myThread.run();
      }
    } catch (Exception e) {
      new Debugger(e, this);
    }
  }
}
