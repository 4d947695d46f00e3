/*
 * Sends one request through an ApiRequest client and folds the transport outcome and the HTTP
 * status into a single integer result code, returned with the response in a ServerResponse. The
 * transport code is checked first, so a transport failure wins over whatever status the reply
 * carried, and the HTTP status is mapped only when the transport code maps to 0. The resulting
 * codes are the ones TokenUtils.getActivateErrorMessage turns into user-facing text.
 */
package app.cloud.auth;

import http.ApiRequest;
import http.Request;
import http.Response;
import net.ServerResponse;

import java.util.ArrayList;

public abstract class HttpRequestHelper {
   // Maps an HTTP status code to the app's result code
   private static int mapHttpStatus(int status, int requestKind) {
      int code;
      switch(status) {
      case 200:
      case 201:
         code = 0;
         break;
      case 400:
         code = 6;
         break;
      case 401:
         if(requestKind != 2 && requestKind != 3 && requestKind != 6) {
            code = 11;
         } else {
            code = 13;
         }
         break;
      case 404:
         code = 6;
         break;
      case 412:
         code = 12;
         break;
      case 503:
         code = 5;
         break;
      default:
         byte serverError = 4;
         code = serverError;
      }

      return code;
   }

   // Maps the transport result of the client to the app's result code
   private static int mapErrorCode(int transportCode, int requestKind) {
      int code;
      switch(transportCode) {
      case 0:
         code = 0;
         break;
      case 1:
         code = 0;
         break;
      case 2:
         code = 6;
         break;
      case 3:
         code = 1;
         break;
      case 4:
         byte authCode;
         if(requestKind == 6) {
            authCode = 13;
         } else {
            authCode = 11;
         }

         code = authCode;
         break;
      case 5:
         code = 2;
         break;
      case 6:
         code = 7;
         break;
      case 7:
         code = 3;
         break;
      case 8:
         code = 0;
         break;
      case 9:
         code = 6;
         break;
      default:
         code = 0;
      }

      return code;
   }

   public static ServerResponse execute(ApiRequest client, ArrayList headers, String body, String path, int method, int requestKind) {
      ArrayList emptyList = new ArrayList();
      Request request = new Request(method, path, headers, body, 0, emptyList, "");
      ServerResponse sent = client.send(request, 1);
      Response response = new Response();
      // The send result carries the transport code in code and the reply, if any, in value.
      int transportCode = ((Integer)sent.code).intValue();
      Request reply = (Request)sent.value;
      ServerResponse result;
      // With no reply there is no status to check, so the transport code alone decides the result
      // and the response stays empty.
      if(reply == null) {
         Integer code = Integer.valueOf(mapErrorCode(transportCode, requestKind));
         Response emptyResponse = new Response();
         result = new ServerResponse(code, emptyResponse);
      } else {
         int statusCode = reply.statusCode();
         // Headers and body are copied only for transport code 1; for any other code the caller
         // gets an empty Response even though a reply exists.
         if(transportCode == 1) {
            ArrayList replyHeaders = reply.headers();
            String[] parts = (String[])reply.parts();
            StringBuilder replyBody = new StringBuilder();
            // The body is the reply parts joined in order with no separator; null parts give an
            // empty body.
            if(parts != null) {
               int count = parts.length;
               int index = 0;

               while(true) {
                  if(index >= count) {
                     break;
                  }

                  String part = parts[index];
                  replyBody.append(part);
                  ++index;
               }
            }

            response = new Response(replyHeaders, replyBody.toString(), statusCode);
         }

         // Example: transport code 1 with status 503 maps to 0 here, then to 5 through
         // mapHttpStatus.
         int errorCode = mapErrorCode(transportCode, requestKind);
         if(errorCode != 0) {
            result = new ServerResponse(Integer.valueOf(errorCode), response);
         } else {
            int httpCode = mapHttpStatus(statusCode, requestKind);
            if(httpCode != 0) {
               result = new ServerResponse(Integer.valueOf(httpCode), response);
            } else {
               result = new ServerResponse(Integer.valueOf(0), response);
            }
         }
      }

      return result;
   }
}
