/*
 * Lets a fragment add a photo to an album from either the camera or the gallery. takePhoto and
 * pickFromGallery first check the camera and storage permissions, then start an activity with
 * request code 1000 or 1001. onActivityResult decodes the chosen image into photoBitmap through
 * decodeBitmap and re-encodes it as a new JPEG under Pictures/zendavex, copying the source's EXIF
 * orientation. It then runs a ProgressTask that uploads the file and passes the result to
 * onPhotoAdded. The fields photoFile, photoFileName, preSelectedAlbum and selectedAlbum carry
 * state between these calls and across recreation. Subclasses hook in through onPhotoAdded,
 * initState and releaseState.
 */
package ru.zendavex.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.gamemeet.datingapp.best.date.R;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.Album;
import ru.zendavex.data.Photo;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.DateFormats;
import ru.zendavex.utill.ProgressTask;

abstract class BaseFragment2 extends BaseFragment {

    /**
     * The file currently being handled: first the camera output or the gallery copy, then the
     * re-encoded JPEG that is uploaded. It is cleared after the upload only if it still refers to
     * that uploaded file.
     */
    protected File photoFile;
    protected String photoFileName;
    /**
     * Copied from preSelectedAlbum on each successful result. It is cleared on every failure path
     * and after the upload finishes.
     */
    protected Album selectedAlbum;
    /**
     * The album picked before the camera or gallery is opened. It is saved across recreation so
     * that the result can still be assigned to it.
     */
    protected Album preSelectedAlbum;
    /**
     * Supplies the content resolver that opens the gallery item in onActivityResult.
     */
    protected FragmentActivity context;
    protected User user;


    protected ProgressTask<Void, Void, Photo> uploadTask;
    /**
     * The decoded image. It is dropped at the start of every result so that only one bitmap is
     * held at a time.
     */
    Bitmap photoBitmap;
    /**
     * Reset to 3 on each result. decodeBitmap retries while the post-decremented value is above
     * zero (3, 2, 1), so it makes at most four attempts.
     */
    private int oomRetries = 3;
    /**
     * Stores the pending target album and the camera file name under "preSelectedAlbumToUpload"
     * and "filename"; onActivityCreated reads them back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("preSelectedAlbumToUpload", preSelectedAlbum);
        outState.putString("filename", photoFileName);
    }

    /**
     * Restores the album and file name saved by onSaveInstanceState and rebuilds photoFile, so that a camera result
     * delivered after recreation still points at the file the camera wrote.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            Album pre = (Album) savedInstanceState.getSerializable("preSelectedAlbumToUpload");
            if (pre != null) {
                preSelectedAlbum = pre;
            }
            String savedFileName = savedInstanceState.getString("filename");
            if (savedFileName != null) {
                photoFileName = savedFileName;
            }
            // Always rebuilds photoFile when there is saved state, even if no camera capture is
            // pending. If no name was saved, it gets a fresh time-stamped name.
            File outDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/zendavex/");
            if (!outDir.exists())
                outDir.mkdirs();
            if (photoFileName == null)
                photoFileName = DateFormats.formatDate(new Date(), DateFormats.fileStampFormat);
            photoFile = new File(outDir, photoFileName);
        }
    }

    /**
     * Does nothing until both permissions are granted, so the user has to ask again after granting
     * them. The request code 1001 must match the gallery case in onActivityResult.
     */
    protected void pickFromGallery() {
        if (!checkPermissions()) {
            return;
        }
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, LPApplication.getInstance().getString(R.string.str_select_photo)), 1001);
    }

    /**
     * The request code 1000 must match the camera case in onActivityResult. photoFileName is assigned before the
     * camera starts so that onSaveInstanceState can save it.
     */
    protected void takePhoto() {
        if (!checkPermissions()) {
            return;
        }
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File outDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/zendavex/");
        if (!outDir.exists()) {
            outDir.mkdirs();
        }
        // The name comes from the current time, so each capture gets its own file.
        photoFileName = DateFormats.formatDate(new Date(), DateFormats.fileStampFormat) + ".jpg";
        photoFile = new File(outDir, photoFileName);

        // The camera receives a FileProvider content URI for photoFile, and writes the image there
        // rather than returning it in the result intent.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(LPApplication.getInstance(), "com.gamemeet.datingapp.best.date.provider", photoFile));
        startActivityForResult(cameraIntent, 1000);
    }


    /**
     * Handles only RESULT_OK. Any other result code, such as a cancelled picker, is just logged
     * and leaves all state untouched. An unknown request code is logged and returns after
     * selectedAlbum has already been set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // The target album is fixed when the result arrives, so a later change to
            // preSelectedAlbum does not affect this upload.
            selectedAlbum = preSelectedAlbum;
            photoBitmap = null;
            System.gc();
            // Each result gets a fresh out-of-memory retry budget for decodeBitmap.
            oomRetries = 3;
            switch (requestCode) {
                case 1000:
                    photoBitmap = decodeBitmap();
                    break;
                case 1001:
                    final Uri selectedImageUri = data.getData();
                    File outDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/zendavex/");
                    if (!outDir.exists())
                        outDir.mkdirs();
                    final String uploadFileName = outDir.getAbsolutePath() + "/" + DateFormats.formatDate(new Date(), DateFormats.fileStampFormat) + ".jpg";
                    // The gallery item is copied into a temporary file because decodeBitmap only
                    // reads from photoFile. The copy is deleted once its orientation has been read, or on any failure.
                    InputStream inputStream = null;
                    FileOutputStream fileOutputStream = null;
                    try {

                        // Reads the picked item through the content resolver, so it works for
                        // content URIs that have no file path.
                        inputStream = context.getContentResolver().openInputStream(Uri.parse(selectedImageUri.toString()));

                        Log.v("TEST", "uploadFileName:" + uploadFileName);
                        fileOutputStream = new FileOutputStream(uploadFileName);
                        int read = 0;
                        byte[] bytes = new byte[1024];

                        while ((read = inputStream.read(bytes)) != -1) {
                            fileOutputStream.write(bytes, 0, read);
                        }
                        inputStream.close();
                        fileOutputStream.close();
                        photoFile = new File(uploadFileName);
                        // photoFile must point at the copy before decoding, because decodeBitmap
                        // reads only that field.
                        photoBitmap = decodeBitmap();
                    } catch (Exception e) {
                        closeQuietly(inputStream);
                        closeQuietly(fileOutputStream);
                        new File(uploadFileName).delete();
                        e.printStackTrace();
                        return;
                    }
                    break;
                default:
                    Log.e("BaseFragment", "onActivityResult, requestCode " + requestCode);
                    return;
            }
            // Continues only with a non-empty bitmap. A null or zero-sized decode goes to the
            // error branch at the end.
            if (photoBitmap != null && photoBitmap.getHeight() > 0 && photoBitmap.getWidth() > 0) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Quality 100 is passed to JPEG compression, and the bytes are buffered in memory
                // before a file is created.
                photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                File outDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/zendavex/");
                if (!outDir.exists())
                    outDir.mkdirs();
                // This local variable shadows the field, so the field keeps the camera's file name
                // while the new file gets its own time stamp.
                String photoFileName = DateFormats.formatDate(new Date(), DateFormats.fileStampFormat) + ".jpg";
                try {
                    File newFile = new File(outDir, photoFileName);
                    newFile.createNewFile();
                    FileOutputStream fos = new FileOutputStream(newFile);
                    try {
                        bos.writeTo(fos);
                        bos.flush();
                        fos.flush();
                    } finally {
                        bos.close();
                        fos.close();
                    }
                    // The re-encoded JPEG carries no orientation tag of its own. The source's tag
                    // is read here and written back below, and it defaults to normal when there is
                    // no source or it cannot be read.
                    int orientation = ExifInterface.ORIENTATION_NORMAL;

                    try {
                        if (photoFile != null) {
                            ExifInterface exif = new ExifInterface(photoFile.getAbsolutePath());
                            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        }
                    } catch (IOException e) {
                        Log.e("TEST", e.getLocalizedMessage());
                    }

                    // Camera output is left on disk; only the gallery copy is removed.
                    if (requestCode == 1001)
                        photoFile.delete();
                    // From here on photoFile is the re-encoded file, and this is what the upload
                    // task captures.
                    photoFile = newFile;
                    try {
                        ExifInterface exif = new ExifInterface(photoFile.getAbsolutePath());
                        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
                        exif.saveAttributes();
                    } catch (IOException e) {
                        Log.e("TEST", e.getLocalizedMessage());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    new File(outDir, photoFileName).delete();
                    if (requestCode == 1001)
                        photoFile.delete();
                    LPApplication.getInstance().showToast(R.string.err_cant_add_photo, Toast.LENGTH_LONG);
                    selectedAlbum = null;
                    releaseState();
                    return;
                }

                uploadTask = new ProgressTask<Void, Void, Photo>(getActivity()) {

                    // The album and file are captured when the task is built, so clearing
                    // selectedAlbum or photoFile later does not change where or what is uploaded.
                    Album album = selectedAlbum;
                    File file = photoFile;

                    @Override
                    protected void onPreExecute() {
                        // Cleared before the super call so that the base task starts with
                        // showDialog already false.
                        showDialog = false;
                        super.onPreExecute();
                    }

                    @Override
                    protected Photo doInBackground(Void... params) {
                        // If the album or the file is missing, no request is sent; the user sees
                        // the bad-data toast and null is returned.
                        if (album != null && file != null) {
                            final ApiResponse response = LPApplication.getInstance().getApiClient().uploadPhoto(album, file, "");
                            // A photo is built only on success with an "id" in the JSON. Success
                            // without an id falls through to the toast logic below.
                            if (response.success) {
                                if (response.json.has("id")) {
                                    Photo photo = new Photo();
                                    photo.photoId = response.json.optInt("id");
                                    photo.intimFlag = response.json.optInt("intim");
                                    // The default name ends with the album's photo count before
                                    // this photo is added, so an album holding 2 photos gives the
                                    // suffix "2".
                                    photo.photoName = response.json.optString("name", "Фотография №" + (album != null ? album.photos.size() : ""));
                                    photo.state = 1;
                                    photo.setUrl(response.json.optString("url"));

                                    if (album != null) {
                                        album.photos.add(photo);
                                    }
                                    return photo;
                                }
                            } else {
                                // This clears the fragment field from the background thread; the
                                // task keeps its own captured album.
                                selectedAlbum = null;
                            }


                            // doInBackground runs off the main thread, so toasts are posted to
                            // UserHomeActivity's UI thread. Code 11 shows the bad-data message, -1
                            // shows nothing, and any other code shows the server's message.
                            if (response != null && UserHomeActivity.getInstance() != null) {
                                UserHomeActivity.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.v("TEST", "result:" + response.code + " " + response.url);
                                        if (response.code == 11) {
                                            Toast.makeText(UserHomeActivity.getInstance(), R.string.err_cant_add_photo_bad_data, Toast.LENGTH_LONG).show();
                                        } else if (response.code != -1) {
                                            LPApplication.getInstance().showToast(response.message.toString(), Toast.LENGTH_LONG);
                                        }
                                    }
                                });
                            }
                        } else {
                            if (UserHomeActivity.getInstance() != null) {
                                UserHomeActivity.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(UserHomeActivity.getInstance(), R.string.err_cant_add_photo_bad_data, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        // Every path that does not build a photo returns null, so onPostExecute
                        // passes null on to onPhotoAdded.
                        return null;
                    }


                    @Override
                    protected void onPostExecute(Photo photo) {
                        handleUploaded(photo);
                    }

                    // Runs on the main thread after the upload. The uploaded file is deleted
                    // whether or not the upload succeeded. photoFile is cleared only if a newer
                    // result has not replaced it in the meantime. Because any exception is caught
                    // here, a throwing onPhotoAdded skips the deletion and the tracking.
                    protected void handleUploaded(Photo photo) {
                        super.onPostExecute(photo);
                        try {
                            selectedAlbum = null;
                            onPhotoAdded(photo);
                            file.delete();
                            if (photoFile == file)
                                photoFile = null;
                            AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(),"addphoto",null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // initState is called right before the upload starts, and its counterpart
                // releaseState on failures, so subclasses can show and hide busy state.
                initState();
                uploadTask.executeThreadPool();
            } else {
                // Reached when decoding gave no usable bitmap. The gallery copy is removed and
                // photoFile is cleared.
                LPApplication.getInstance().showToast(R.string.err_cant_add_photo, Toast.LENGTH_LONG);
                selectedAlbum = null;
                if (requestCode == 1001)
                    photoFile.delete();
                photoFile = null;
                releaseState();
            }
        } else {
            // Covers cancellation and any other non-OK result code; no state is changed.
            Log.e("BaseFragment", "onActivityResult, bad resultCode " + resultCode);
        }

    }

    // Крупные снимки уменьшаются, мелкие растягиваются до ширины больше 640
    private Bitmap decodeBitmap() {
        try {
            System.gc();
            if (photoFile != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // A bounds-only pass that reads the image size without allocating pixels.
                BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);
                System.gc();

                // Example: 4000x3000 halves to 2000x1500, then 1000x750; the next halving gives
                // 500, which is below 640, so the scale is 4 and the image decodes at 1000x750.
                if (options.outWidth >= 640 && options.outHeight >= 360) {
                    BitmapFactory.Options options2 = new BitmapFactory.Options();
                    int scale = 1;
                    while (((options.outWidth / scale) / 2 >= 640 && (options.outHeight / scale) / 2 >= 360)) {
                        scale *= 2;
                    }
                    options2.inSampleSize = scale;
                    System.gc();
                    return BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options2);
                } else {
                    // Example: 500x300 fails the size test and doubles once to 1000x600. An image
                    // like 700x300 also lands here but is already wider than 640, so it is scaled
                    // to its own size. When the bounds pass fails, the width is not positive and
                    // the loop is skipped.
                    while (options.outWidth > 0 && options.outWidth <= 640) {
                        options.outWidth *= 2;
                        options.outHeight *= 2;
                    }
                    return Bitmap.createScaledBitmap(BitmapFactory.decodeFile(photoFile.getAbsolutePath()), options.outWidth, options.outHeight, true);
                }
            } else
                throw new FileNotFoundException("file not found");
        } catch (OutOfMemoryError e) {
            // Each OutOfMemoryError retries recursively until the budget runs out; the last
            // failure shows a toast and returns null.
            if (oomRetries-- > 0) {
                System.gc();
                return decodeBitmap();
            } else
                LPApplication.getInstance().showToast(R.string.str_unable_to_save_photo, Toast.LENGTH_LONG);
            e.printStackTrace();
        } catch (Exception e) {
            LPApplication.getInstance().showToast(R.string.str_unable_to_save_photo, Toast.LENGTH_LONG);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Ignores null, and reports a failing close without throwing, so both streams can be closed on
     * the error path.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Because of short-circuiting, storage permission is requested only once the camera permission
     * has been granted. This returns false while either one is missing.
     */
    public boolean checkPermissions() {
        return requestPermission(Manifest.permission.CAMERA, 3)
                && requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4);
    }

    /**
     * Returns true only if the permission is already granted. Otherwise it starts an asynchronous
     * request with the given code and returns false at once.
     */
    public boolean requestPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(LPApplication.getInstance(), permission)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{permission},
                    requestCode);

            return false;
        } else {
            return true;
        }
    }

    /**
     * Hook called on the main thread after each upload attempt; photo is null when no photo was
     * created.
     */
    public void onPhotoAdded(Photo photo) {

    }

    /**
     * Hook called just before an upload starts.
     */
    public void initState(){

    }
    /**
     * Hook called when adding a photo fails before or during encoding.
     */
    public void releaseState(){

    }
}
