/*
 * Sends one chat message to the server as a URL-encoded form POST. submitMessage always sends
 * sender, recipient, message id, text and numeric type. It adds the product id and photo for
 * product messages, or a scaled, Base64-encoded JPEG for image messages, then chooses the endpoint
 * from the message type.
 */
package com.app.intelligent.snapsell.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.ChatMessage;
import com.app.intelligent.snapsell.model.ChatMessageType;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class MessageProvider {

    public boolean submitMessage(Context context, ChatMessage chatMessage) {
        try {
            final HttpPost httpMethod = new HttpPost();
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("fromID", chatMessage.fromID));
            pairs.add(new BasicNameValuePair("toID", chatMessage.toID));
            pairs.add(new BasicNameValuePair("messageID", chatMessage.messageID));
            pairs.add(new BasicNameValuePair("message", chatMessage.message));
            pairs.add(new BasicNameValuePair("type", chatMessage.type.id + ""));

            // The product is referenced by id, and its first photo is used as the attachment, so
            // photoArray must hold at least one entry.
            if (chatMessage.type == ChatMessageType.PRODUCT) {
                pairs.add(new BasicNameValuePair("productID", chatMessage.productItem.id));
                pairs.add(new BasicNameValuePair("attachmentID", chatMessage.productItem.photoArray.get(0)));
            }

            // The timestamp is taken once here and only feeds the upload filename.
            if (chatMessage.type == ChatMessageType.IMAGE) {
                DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                String date = dateFormat.format(new Date());

                // 1. Scale down image
                Bitmap oriBitmap = BitmapFactory.decodeFile(chatMessage.attachmentURL);
                // attachmentURL may be a plain file path or a content URI. decodeFile returns null
                // when it cannot read a path, and the MediaStore fallback then resolves the value
                // through the content resolver, which can throw the file exceptions caught below.
                if (oriBitmap == null) {
                    oriBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(chatMessage.attachmentURL));
                }

                int imageHeight = oriBitmap.getHeight();
                int imageWidth = oriBitmap.getWidth();
                // ratio is height over width and decides which side is clamped to 640. A 1280-wide
                // by 960-high image gives ratio 0.75, so newW=640 and newH=(int)(0.75*640)=480. A
                // 960-wide by 1280-high image gives ratio about 1.333, so newH=640 and
                // newW=(int)(640/1.333)=480. Images whose larger side is at most 640 keep their
                // size, and a square one takes the else branch.
                float ratio = (float)imageHeight / (float)imageWidth;
                int newW = imageWidth;
                int newH = imageHeight;
                int LIMIT = 640;
                int maxDimension = Math.max(imageHeight, imageWidth);
                if (maxDimension > LIMIT) {
                    if (ratio > 1) {
                        newH = LIMIT;
                        newW = (int) (LIMIT / ratio);
                    } else {
                        newW = LIMIT;
                        newH = (int) (ratio * LIMIT);
                    }
                }
                // extractThumbnail scales to the target and center-crops any remainder. Because
                // the target keeps the source aspect ratio, only the pixels lost to integer
                // truncation are cropped.
                Bitmap scaleBm = ThumbnailUtils.extractThumbnail(oriBitmap, newW, newH);

                // 2. Encode JPEG data to Base64
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                scaleBm.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                byte[] byte_arr = bos.toByteArray();
                String encodedFile = Base64.encodeToString(byte_arr, Base64.DEFAULT);
                // Produces names of the form fromID, underscore, the 14-digit timestamp, then
                // 00000 and .jpg, since the %05d counter is fixed at 0.
                String filename = String.format("%s_%s%05d.jpg", chatMessage.fromID, date, 0);

                // The image travels inline as a data URI in filefield. mode tells the endpoint the
                // content is Base64, and recallid carries the filename.
                pairs.add(new BasicNameValuePair("uuid", ""));
                pairs.add(new BasicNameValuePair("mode", "base64"));
                pairs.add(new BasicNameValuePair("recallid", filename));
                pairs.add(new BasicNameValuePair("filefield", String.format("data:image/jpg;base64,%s", encodedFile)));
            }

            httpMethod.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
            // Any type other than MESSAGE and PRODUCT, IMAGE included, goes to the image upload
            // endpoint. Text and product messages go to messageSubmit.php.
            final String url = String.format("%s%s", "https://www.marketplace.example/api/",
                    chatMessage.type != ChatMessageType.MESSAGE && chatMessage.type != ChatMessageType.PRODUCT ?
                            "imageuploadMessage.php" : "messageSubmit.php");
            String res = Utils.getStringResponseFromUrl(url, httpMethod);
            // Success means only that a non-null response string came back; its content is not
            // inspected.
            return res != null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when encoding or image loading throws one of the caught exceptions. Runtime
        // exceptions are not caught here and reach the caller.
        return false;
    }
}
