/*
 * Presents a full-screen option panel for one project's PDF. When the view is built, it searches
 * the public Downloads folder for a file whose tilde-separated name matches the project, falls
 * back to a fixed file name, and stores the result in pdfFile. The buttons then act on that file:
 * generate it (admins only) or download it through PdfDownloadTask using dialogs owned by the host
 * fragment, open it in a viewer, delete it, or copy it into the cache under a readable name and
 * share it. Posted callbacks apply a blurred snapshot of the activity layout and a scale animation
 * after layout.
 */
package app.dialog;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import download.PdfDownloadTask;
import app.fragments.PdfListFragment;
import app.settings.LongLog;
import app.settings.UserPrefs;

import account.LoginResponse;
import request.PdfRequest;
import app.util.ToastUtil;
import json.JsonParser;
import app.model.ProjectInfo;

public class PdfOptionDialog extends DialogFragment {
    /**
     * Supplies the loadingDialog, downloadDialog and showError used by the button handlers, and is
     * passed on to every PdfDownloadTask.
     */
    private PdfListFragment host;
    private ProjectInfo projectInfo;
    /**
     * Stays null until onCreateView resolves it and is never null afterwards, so every click handler depends
     * on onCreateView having run first.
     */
    private File pdfFile = null;

    public PdfOptionDialog() {
    }

    public PdfOptionDialog(PdfListFragment host, ProjectInfo projectInfo) {
        this.host = host;
        this.projectInfo = projectInfo;
        Bundle args = new Bundle();
        args.putString("project", new JsonParser().toJson(projectInfo));
        setArguments(args);
    }

    // "MM/dd/yyyy" -> day + abbreviated Thai month + two-digit Buddhist-era year
    private String formatThaiDate(String date) {
        // Index 0 is empty so the parsed month number, 1 to 12, indexes the array directly; a
        // month outside that range, or fewer than three slash-separated parts, throws.
        String[] ThaiMonth = {"", "ม.ค.", "ก.พ.", "มี.ค.", "เม.ย.", "พ.ค.", "มิ.ย.", "ก.ค.", "ส.ค.", "ก.ย.", "ต.ค.", "พ.ย.", "ธ.ค."};
        int intMonth = Integer.parseInt(date.split("/")[0]);
        int intDay = Integer.parseInt(date.split("/")[1]);
        // Adds 543 and keeps the last two digits, so a year field of 2000 becomes 2543 and
        // contributes 43.
        int intYear = Integer.parseInt(date.split("/")[2])+543;
        return intDay +""+ThaiMonth[intMonth]+""+String.valueOf(intYear).substring(2);
    }
    /**
     * Builds the date part that downloaded file names carry, so onCreateView can compare it with the third
     * tilde-separated field.
     */
    private String getThaiDateLabel(String boardDate) {
        DateFormat dateFormat1 = new SimpleDateFormat("MM/dd/yyyy", new Locale("th", "TH"));
        DateFormat dateDay = new SimpleDateFormat("d", new Locale("th", "TH"));
        DateFormat dateMonth = new SimpleDateFormat("MMMM", new Locale("th", "TH"));
        DateFormat dateYear = new SimpleDateFormat("yyyy", new Locale("th", "TH"));
        Date boardDateTime = null;
        try {
            // If parsing fails, boardDateTime stays null and each part below falls back to the
            // current date instead of failing.
            boardDateTime = dateFormat1.parse(boardDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The formatted year is parsed back to an int so that 543 can be added arithmetically
        // before it is joined into the label.
        return "วันที่ " + dateDay.format(boardDateTime != null ? boardDateTime : new Date()) + " " + dateMonth.format(boardDateTime != null ? boardDateTime : new Date()) + " " + (Integer.parseInt(dateYear.format(boardDateTime != null ? boardDateTime : new Date())) + 543);
    }
    private void generatePdf(View view) {
        // The check avoids calling show on a loading dialog that is already visible when the
        // button is pressed repeatedly.
        if (!host.loadingDialog.isShowing())
            host.loadingDialog.show();
        // The "genPdf" request asks PdfDownloadTask to generate the file; this handler does not
        // close the panel, unlike the others.
        new PdfDownloadTask(host, projectInfo, new PdfRequest("genPdf",projectInfo)).start();
    }
    private void openOrDownloadPdf(View view) {
        // dismiss() is called before the null checks, so it runs even when the method returns early.
        dismiss();
        if (getContext() == null || host == null) return;
        if (pdfFile.exists()) {
            Uri pdfUri = FileProvider.getUriForFile(getContext(),"com.valneza.akomedia.provider", pdfFile);
            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
            pdfIntent.setDataAndType(pdfUri, "application/pdf");
            // FLAG_GRANT_READ_URI_PERMISSION gives the viewer read access to the content URI,
            // because the file path itself is not passed.
            pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(pdfIntent);
        } else {
            // Only one download may run at a time; while the download dialog is showing, a second
            // press shows an error message instead of starting another task.
            if (!host.downloadDialog.isShowing()) {
                if (!host.downloadDialog.isShowing()) host.downloadDialog.show();
                // The progress is reset so that a new download does not begin from the value left
                // by an earlier run.
                host.downloadDialog.setProgress(0);
                new PdfDownloadTask(host, projectInfo, new PdfRequest("download",projectInfo)).start();
            } else {
                host.showError("กำลังดาวน์โหลดไฟล์อยู่ไม่สามารถโหลดช้ำได้ค่ะ!");
            }
        }
    }
    private void deletePdf(View view) {
        // Both getActivity() and getContext() must be non-null, because the toast needs the activity's displayLayout and
        // the URI needs getContext().
        if (getActivity() == null || getContext() == null) return;
        if (pdfFile.delete()) {
            host.showError("ลบไฟล์ PDF สำเร็จ!");
        }
        Uri pdfUri = FileProvider.getUriForFile(getContext(),"com.valneza.akomedia.provider", pdfFile);
        if (pdfFile.delete()) {
            ToastUtil.show(((MainActivity) getActivity()).displayLayout,"คุณลบไฟล์ PDF สำเร็จแล้วค่ะ!", 1, true);
        } else {
            // When the direct file delete reports false, the removal is tried again through the
            // content resolver with the FileProvider URI.
            getActivity().getContentResolver().delete(pdfUri, null, null);
        }
        dismiss();
    }

    private void sharePdf(View view) {
        if (getContext() == null) return;
        // Every top-level entry in the cache directory is deleted first, so earlier shared copies
        // do not build up; non-empty subdirectories are not removed by File.delete.
        File[] caches = getContext().getCacheDir().listFiles();
        if (caches != null) {
            for (File deleteFiles : caches) {
                boolean deleted = deleteFiles.delete();
                if (deleted) {
                    LongLog.logLong("Delete file:" + deleteFiles.getParent() + " caches");
                }
            }
        }
        // The copy is given a readable name built from the project fields, so the receiving app
        // sees a meaningful file name instead of the one in Downloads.
        String pdfName = projectInfo.name+"-"+projectInfo.place+"-"+formatThaiDate(projectInfo.date)+"-"+projectInfo.detail;
        // The name is capped at 96 characters before the extension is added, so a 120-character
        // name keeps its first 96 characters and ends up as a 100-character file name.
        if (pdfName.length() > 96) {
            pdfName = pdfName.substring(0,96);
        }
        LongLog.logLong(pdfName);
        File pdf = new File(getContext().getCacheDir(),pdfName+".pdf");
        try (FileChannel inPdf = new FileInputStream(pdfFile).getChannel();
             FileChannel outPdf = new FileOutputStream(pdf).getChannel()) {
            // transferTo copies the whole source channel, from offset 0 to its size, into the
            // cache copy; an IOException is printed and nothing is shared.
            inPdf.transferTo(0, inPdf.size(), outPdf);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Intent intentPdf = new Intent(Intent.ACTION_SEND);
        intentPdf.setType("application/pdf");
        intentPdf.putExtra(Intent.EXTRA_SUBJECT, "รถแห่ PDF");
        intentPdf.putExtra(Intent.EXTRA_TEXT, "รถแห่ส่งาน PDF ExampleMedia");
        intentPdf.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(),"com.valneza.akomedia.provider", pdf));
        intentPdf.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intentPdf, "Share PDF"));
        dismiss();
    }
    private static void animateEntrance(ImageView img, LinearLayout linearLayout) {
        // The image fades in over 1000 ms, while the box scales on both axes from the zero scale
        // set in onCreateView over 400 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(img, View.ALPHA, 0, 1f);
        animator.setDuration(1000).start();
        ObjectAnimator animYin = ObjectAnimator.ofFloat(linearLayout, View.SCALE_Y, 0, 1f);
        // AnticipateOvershootInterpolator first pulls slightly back, then passes full size and
        // settles at 1, which gives the box a springy pop.
        animYin.setInterpolator(new AnticipateOvershootInterpolator());
        animYin.setDuration(400).start();
        ObjectAnimator animXin = ObjectAnimator.ofFloat(linearLayout, View.SCALE_X, 0, 1f);
        animXin.setInterpolator(new AnticipateOvershootInterpolator());
        animXin.setDuration(400).start();
    }
    private void blurActivityBackground(View output) {
        if (getActivity() == null) return;
        View bgRoot = ((MainActivity) getActivity()).displayLayout;
        // The sizes are read from laid-out views; before layout they are 0 and createBitmap would
        // throw, which is why onCreateView posts this call.
        Bitmap bg = Bitmap.createBitmap(bgRoot.getWidth(), bgRoot.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bgCanvas = new Canvas(bg);
        bgCanvas.drawBitmap(bg, 0, 0, null);
        // The activity layout is drawn into bg, then bg is copied into a bitmap the size of the
        // output view, so any excess is cropped from the top-left.
        bgRoot.draw(bgCanvas);
        Bitmap blurredBitmap = Bitmap.createBitmap(output.getWidth(), output.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(blurredBitmap);
        canvas.drawBitmap(bg, 0, 0, null);
        RenderScript rs = RenderScript.create(getActivity());
        Allocation input = Allocation.createFromBitmap(rs, blurredBitmap);
        Allocation blurred = Allocation.createTyped(rs, input.getType());
        ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(rs, input.getElement());
        scriptIntrinsicBlur.setInput(input);
        // A radius of 22 is close to the upper limit of 25 that ScriptIntrinsicBlur accepts; the
        // blur writes into a second allocation, and the result is copied into blurredBitmap.
        scriptIntrinsicBlur.setRadius(22f);
        scriptIntrinsicBlur.forEach(blurred);
        blurred.copyTo(blurredBitmap);
        output.setBackground(new BitmapDrawable(getResources(), blurredBitmap));
        // The RenderScript context is destroyed after every call, because a new one is created
        // each time.
        rs.destroy();
    }
    /**
     * Passes style 1 and the fullscreen no-title theme to setStyle after the superclass call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-created by the framework (no-argument constructor), the project comes back from the
        // arguments and the host is the parent fragment.
        if (projectInfo == null) {
            host = (PdfListFragment) getParentFragment();
            projectInfo = new JsonParser().fromJson(requireArguments().getString("project"), ProjectInfo.class);
        }
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        if (files != null) {
            // Downloaded files are named name~place~date~detail.pdf, where name and detail may be shortened
            for (File pdf : files) {
                if (pdfFile != null)
                    break;
                String fileName = pdf.getName();
                String[] pdfProject = fileName.split("~");
                // Names with fewer than four tilde-separated fields cannot hold name, place, date
                // and detail, so they are skipped.
                if (pdfProject.length < 4)
                    continue;
                if (projectInfo.place.equals(pdfProject[1]) && getThaiDateLabel(projectInfo.date).equals(pdfProject[2])) {
                    pdfProject[3] = pdfProject[3].replaceAll(".pdf", "");
                    // A file matches when its first field equals some prefix of the project name
                    // and its last field equals some prefix of the detail. For example, a name of
                    // "ABCDE" matches a field "ABC" when i is 2. An empty name or detail never
                    // matches, because its loop does not run.
                    for (int i = 0; i < projectInfo.name.length(); i++) {
                        if (pdfFile != null)
                            break;
                        if (pdfProject[0].equals(projectInfo.name.substring(0, i + 1))) {
                            for (int j = 0; j < projectInfo.detail.length(); j++) {
                                if (pdfFile != null) continue;
                                if (pdfProject[3].equals(projectInfo.detail.substring(0, j + 1))) {
                                    pdfFile = pdf;
                                }
                            }
                        }
                    }

                }
            }
        }

        View root = inflater.inflate(R.layout.option_pdf_dialog, container, false);
        if (getDialog() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        if (pdfFile == null)
            pdfFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "akomedia.pdf");
        AppCompatButton generatePDF = root.findViewById(R.id.gen_pdf);
        // The stored user JSON is parsed on every view creation to read the role; generating is
        // offered only to admins, and only when the file already exists.
        LoginResponse userInfo = new JsonParser().fromJson(UserPrefs.getInstance().getMobileUserData(), LoginResponse.class);
        generatePDF.setVisibility(pdfFile.exists() && userInfo.user.role.equals("admin")   ? View.VISIBLE : View.GONE);
        generatePDF.setOnClickListener(this::generatePdf);

         AppCompatButton openDownloadPDF = root.findViewById(R.id.download_pdf);
        openDownloadPDF.setText( pdfFile.exists() ? R.string.open_all_pdf : R.string.download_all_pdf );
        openDownloadPDF.setOnClickListener(this::openOrDownloadPdf);

        AppCompatButton deleteFile = root.findViewById(R.id.delete_file_pdf);
        deleteFile.setVisibility(pdfFile.exists() ? View.VISIBLE : View.GONE);
        // The delete listener is attached only when the file exists, which matches the button's
        // visibility.
        if (pdfFile.exists())
            deleteFile.setOnClickListener(this::deletePdf);

        AppCompatButton sharePdf = root.findViewById(R.id.shared_file_pdf);
        sharePdf.setVisibility(pdfFile.exists() ? View.VISIBLE : View.GONE);
        sharePdf.setOnClickListener(this::sharePdf);

        ImageView displayExit = root.findViewById(R.id.display_exit);
        // Posting delays the blur until displayExit has been measured, so its width and height are
        // non-zero.
        displayExit.post(() -> applyBlur(displayExit));

        LinearLayout layoutBox = root.findViewById(R.id.layout_box);
        View cancelBtn = root.findViewById(R.id.no_exit_cancel);
        cancelBtn.setOnClickListener(this::onCancelClicked);

        // The box starts at zero scale, so it does not appear at full size before the posted
        // animation starts.
        layoutBox.setScaleX(0);
        layoutBox.setScaleY(0);
        root.post(() -> animateEntrance(displayExit, layoutBox));
        return root;
    }

    private void applyBlur(ImageView displayExit) {
        // Used as the posted callback, so the blur runs after layout.
        blurActivityBackground(displayExit);
    }

    /**
     * Closes the panel through dismiss(), the same call the other handlers make when they finish.
     */
    private void onCancelClicked(View view) {
        dismiss();
    }
}
