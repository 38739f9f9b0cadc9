/*
 * Lets a user compose a notice with a title, body text, up to eight pictures and at most one
 * recorded audio clip, pick target kindergartens and an audience, and post it through
 * ApiClient.postPolicy. Everything to be sent accumulates in the PolicyNotice mDetail: picture
 * results arrive in onActivityResult, audio is recorded into mDetail's audio list through
 * AudioPopupWindow, and school choices come back from ChooseGardenActivity. The picture grid reads
 * a parallel list, selectedImgs, which every add, replace and delete here updates together with
 * mDetail.mImgs. publish validates the form and derives the audience type from three checkboxes,
 * then runs PostPolicyTask, which shows a progress dialog, posts on a background thread and
 * finishes the screen on success.
 */
package com.elneto.mibaby.bureau.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.adapter.LocalAudioAdapter;
import com.elneto.mibaby.bureau.api.ApiClient;
import com.elneto.mibaby.bureau.bean.ImageInfo;
import com.elneto.mibaby.bureau.bean.PolicyNotice;
import com.elneto.mibaby.bureau.bean.School;
import com.elneto.mibaby.bureau.chatui.utils.CommonUtils;
import com.elneto.mibaby.bureau.utils.StringUtils;
import com.elneto.mibaby.bureau.views.GridViewInScroll;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 发布通知
 */
public class PostPolicyActivity extends BabyActivity implements View.OnClickListener {

    /**
     * Cap on pictures; addPicture refuses a ninth one, and the image source popup is created with
     * the same limit.
     */
    public static final int MAX_PIC_COUNT = 8;
    private EditText noticeTitle;
    private EditText noticeContent;
    private TextView couterTitle;
    private TextView couterContent;
    private ImageView speakImg; // 语音录制框
    private GridViewInScroll gvPhotos;
    private GridViewInScroll gvAudios;
    private ImagesAdapter mImgAdapter;
    private LocalAudioAdapter mAudiosAdapter;

    private RelativeLayout publishLayout; // 发表
    private PostPolicyTask postPolicyTask;

    /**
     * Request code for ChooseGardenActivity; onActivityResult accepts the school choice only when
     * this comes back paired with RESULT_CODE rather than RESULT_OK.
     */
    final int REQUEST_CODE = 1; // 启动ChooseGardenActivity的请求码
    static final int RESULT_CODE = 1000; // 向启动页传递参数的请求码
    private AudioPopupWindow audioPopupWindow;
    /**
     * The notice being built; title, content and type are set on it only in publish, while
     * pictures, audio and schools are filled in as the user edits.
     */
    private PolicyNotice mDetail;

    private View ll_container;
    private View recordingContainer;
    private ImageView micImage;
    private TextView recordingHint;
    /**
     * Pictures shown in the grid, kept in the same order as mDetail.mImgs so that one grid
     * position can index both lists.
     */
    private ArrayList<ImageInfo> selectedImgs = new ArrayList<ImageInfo>();

    private RelativeLayout chooseGarden;// 选择园所
    private ImageSourcePopupWindow mImageSourcePop;

    private CheckBox gardenBox;// 所有幼儿园
    private CheckBox teacherBox;// 全体园所教师
    private CheckBox parentBox;// 全体园所家长
    /**
     * Stays null until ChooseGardenActivity returns a choice, and publish refuses to post while it
     * is null.
     */
    private String checkNum; // 选中的幼儿园数量
    private TextView cuntNum; // 选中幼儿园的数量
    private int titleNum;
    private int contentNum;

    private List<School> chooseSchools;
    /**
     * Audience code set by judgeType: 0 for kindergartens only, 1 with teachers, 2 with teachers
     * and parents; it starts at 0, and other checkbox combinations leave it unchanged.
     */
    private int type;
    private InputMethodManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_policy_notice);

        // Kept for hideKeyboard, which runs before the picture popup opens.
        manager = (InputMethodManager) PostPolicyActivity.this
                .getSystemService(INPUT_METHOD_SERVICE);

        mDetail = new PolicyNotice();
        // Created once and reused; its camera file is read back in onActivityResult after a photo
        // is taken.
        mImageSourcePop = new ImageSourcePopupWindow(this, null,
                MAX_PIC_COUNT, "选择图片");

        initView();
    }

    private void initView() {
        noticeTitle = (EditText) findViewById(R.id.et_notice_title);
        noticeContent = (EditText) findViewById(R.id.edNote);
        couterTitle = (TextView) findViewById(R.id.text_counter_notice);
        couterContent = (TextView) findViewById(R.id.text_counter_notice_contain);
        speakImg = (ImageView) findViewById(R.id.iv_press_to_speak);
        gvPhotos = (GridViewInScroll) findViewById(R.id.gvGrowPhotos);
        gvAudios = (GridViewInScroll) findViewById(R.id.gvGrowAudios);
        gardenBox = (CheckBox) findViewById(R.id.garden_checkbox);
        parentBox = (CheckBox) findViewById(R.id.parent_checkbox);
        teacherBox = (CheckBox) findViewById(R.id.teacher_checkbox);
        ll_container = findViewById(R.id.ll_container);
        recordingContainer = findViewById(R.id.recording_container);
        micImage = (ImageView) findViewById(R.id.mic_image);
        recordingHint = (TextView) findViewById(R.id.recording_hint);

        chooseGarden = (RelativeLayout) findViewById(R.id.choose_garden);
        chooseGarden.setOnClickListener(this);
        cuntNum = (TextView) findViewById(R.id.count_num);

        noticeTitle.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // The counter is hidden for an empty title and otherwise shows the length against
                // 200, e.g. 12 characters give (12/200); the limit itself is enforced only in
                // publish.
                if (s.length() == 0) {
                    couterTitle.setVisibility(View.GONE);
                } else {
                    couterTitle.setVisibility(View.VISIBLE);
                }
                couterTitle.setText("(" + noticeTitle.getText().toString().length() + "/"
                        + 200 + ")");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        noticeContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Same scheme as the title counter with a limit of 4000, also enforced only in
                // publish.
                if (s.length() == 0) {
                    couterContent.setVisibility(View.GONE);
                } else {
                    couterContent.setVisibility(View.VISIBLE);
                }
                couterContent.setText("(" + noticeContent.getText().toString().length() + "/"
                        + 4000 + ")");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        speakImg.setOnClickListener(this);

        mImgAdapter = new ImagesAdapter(this);
        gvPhotos.setAdapter(mImgAdapter);
        gvPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Hides the keyboard first so it does not cover the popup anchored to the bottom
                // of the screen.
                hideKeyboard();
                // The grid always has one more cell than there are pictures, so the position equal
                // to the count is the add tile; any lower position opens the viewer at that
                // picture.
                if (position == selectedImgs.size()) { // 选择图片
                    mImageSourcePop.setSelectedImgs(mDetail.mImgs);
                    mImageSourcePop.showAtLocation(ll_container, Gravity.BOTTOM,
                            0, 0);
                    mImageSourcePop.update();
                } else {
                    Intent intent = new Intent(PostPolicyActivity.this,
                            ShowImage.class);
                    intent.putParcelableArrayListExtra(
                            MibabyApplication.Extra.IMAGES, selectedImgs);
                    intent.putExtra(MibabyApplication.Extra.IMAGE_POSITION, position);
                    startActivity(intent);
                }
            }

        });

        gvPhotos.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    final int position, long id) {
                // With no pictures only the add tile exists, so the long press is consumed without
                // doing anything; long-pressing the add tile when pictures exist returns false
                // instead.
                if (selectedImgs.size() == 0)
                    return true;
                if (position < selectedImgs.size()) {
                    new AlertDialog.Builder(PostPolicyActivity.this)
                            .setMessage(R.string.delete_hint)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            // Removes the same index from both lists to keep them
                                            // aligned; position is final so the dialog callback
                                            // sees the pressed cell.
                                            selectedImgs.remove(position);
                                            mDetail.mImgs.remove(position);
                                            mImgAdapter.notifyDataSetChanged();
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel, null)
                            .setCancelable(false).show();
                    return true;
                }

                return false;
            }

        });

        // 音频录制
        mAudiosAdapter = new LocalAudioAdapter(this, mDetail.getmAudios());
        gvAudios.setAdapter(mAudiosAdapter);
        gvAudios.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // A new popup is opened only if none is showing, so repeated taps do not stack
                // playback windows on top of each other.
                if (audioPopupWindow == null
                        || !audioPopupWindow.isShowing()) {
                    // 5: 播放模式
                    audioPopupWindow = new AudioPopupWindow(
                            PostPolicyActivity.this, mDetail.getmAudios(),
                            mAudiosAdapter, AudioPopupWindow.FROM_PLAY, position,
                            speakImg);
                    audioPopupWindow.showPopupWindow(ll_container);
                }
            }
        });

        // The kindergarten box starts checked and cannot be clicked, and nothing in this class
        // ever unchecks it, so every audience includes kindergartens.
        gardenBox.setChecked(true);
        gardenBox.setClickable(false);
        // One listener serves all three boxes so that their dependencies are enforced whichever
        // box changes.
        MyCheckedChangedListener myCheckedChangedListener = new MyCheckedChangedListener();
        gardenBox.setOnCheckedChangeListener(myCheckedChangedListener);
        teacherBox.setOnCheckedChangeListener(myCheckedChangedListener);
        parentBox.setOnCheckedChangeListener(myCheckedChangedListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picture results need RESULT_OK; the school choice below is matched separately because
        // ChooseGardenActivity returns RESULT_CODE.
        if (resultCode == RESULT_OK) {
            // A photo is added only if the camera actually wrote the file; addPicture then applies
            // the cap and the duplicate check.
            if (requestCode == 18) { // 拍照
                File cameraFile = mImageSourcePop.getCameraFile();
                if (cameraFile != null && cameraFile.exists())
                    addPicture(cameraFile.getAbsolutePath());

            } else if (requestCode == 19) {// 相册里挑取的图
                // The gallery returns the complete selection, so the old list is emptied and
                // replaced rather than appended to, and selectedImgs is rebuilt from it.
                if (!mDetail.mImgs.isEmpty()) // 清除上次保存的选择，因为会重新选取
                    mDetail.mImgs.removeAll(mDetail.mImgs);

                ArrayList<ImageInfo> img = data
                        .getParcelableArrayListExtra("selectedImgs");
                mDetail.mImgs.addAll(img);
                setSelectedImgs(mDetail.mImgs);
                mImgAdapter.notifyDataSetChanged();

            }
        }

        if (requestCode == REQUEST_CODE && resultCode == RESULT_CODE) {
            // Both the count text and the school list come from the returned intent; the list is
            // also stored on mDetail and passed separately to postPolicy.
            checkNum = data.getStringExtra("checkNum");
            cuntNum.setText("已选中" + checkNum + "所幼儿园");
            chooseSchools = (List<School>) data
                    .getSerializableExtra("chooseSchools");

            mDetail.setSchoolList(chooseSchools);
        }
    }

    /**
     * Appends a single picture path to both lists. With eight pictures already it only shows a
     * toast, and a path mDetail already holds is rejected with another toast, adding nothing.
     */
    private void addPicture(String filePath) {
        if (mDetail.mImgs.size() >= MAX_PIC_COUNT) {
            Toast.makeText(PostPolicyActivity.this, R.string.img_size_full,
                    Toast.LENGTH_SHORT).show();
        } else {
            if (mDetail.existImage(filePath)) {
                Toast.makeText(PostPolicyActivity.this, R.string.img_exists,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            ImageInfo img = new ImageInfo();
            img.setLocalPath(filePath);
            mDetail.mImgs.add(img);
            addImgs(img);
            mImgAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Empties this list and copies in the given entries, so the grid list holds the same items as
     * the argument while staying a separate list object.
     */
    public void setSelectedImgs(ArrayList<ImageInfo> selectedImgs) {
        this.selectedImgs.removeAll(this.selectedImgs);
        this.selectedImgs.addAll(selectedImgs);
    }

    public void addImgs(ImageInfo img) {
        selectedImgs.add(img);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_press_to_speak: // 语音录制
            // Recording is refused without external storage, and also once one clip exists, so a
            // notice carries at most one clip recorded here.
            if (!CommonUtils.isExitsSdcard()) {
                Toast.makeText(this, "录制语音需要sdcard支持！",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (mDetail.getmAudios().size() >= 1) {
                Toast.makeText(this,
                        "不能再添加音频。您可以删除音频后再追加或者修改音频。",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (audioPopupWindow == null || !audioPopupWindow.isShowing()) {
                // 4: 录制模式
                audioPopupWindow = new AudioPopupWindow(PostPolicyActivity.this,
                        mDetail.getmAudios(), mAudiosAdapter,
                        AudioPopupWindow.FROM_RECORD, 0, speakImg);
                audioPopupWindow.showPopupWindow(ll_container);
                // Switches the record button to its pressed image while the recording popup is
                // open.
                speakImg.setImageResource(R.drawable.audio_recorder_pressed);

            }
            break;
        case R.id.choose_garden:
            Intent intent = new Intent(PostPolicyActivity.this,
                    ChooseGardenActivity.class);
            // The result comes back to onActivityResult under REQUEST_CODE.
            startActivityForResult(intent, REQUEST_CODE);
            break;
        }

    }

    private void hideKeyboard() {
        // Does nothing when the window's soft input mode is the hidden state, or when nothing has
        // focus, since there is then no window token to hide from.
        if (PostPolicyActivity.this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (PostPolicyActivity.this.getCurrentFocus() != null)
                manager.hideSoftInputFromWindow(PostPolicyActivity.this
                        .getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    // topbar的返回ImageView
    /**
     * 退出编辑
     * 
     * @param v
     */
    public void back(View v) {
        // Asks for confirmation before leaving; on OK, any playback that LocalAudioAdapter reports
        // as running is stopped before the screen finishes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.exit_edit);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (LocalAudioAdapter.isPlaying) {
                            mAudiosAdapter.stopPlayVoice();
                        }
                        PostPolicyActivity.this.finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Raised on every destruction, whether through back, a successful post or the system.
        ChooseGardenActivity.NEED_CLEAR = true;

    }

    /**
     * Checks run in a fixed order, and the first failure shows a toast and returns: title length,
     * content length, empty content, empty title, audience, then schools. judgeType runs first so
     * type reflects the boxes at the moment of tapping.
     */
    public void publish(View v) {
        judgeType();
        String title = noticeTitle.getText().toString();
        String content = noticeContent.getText().toString();
        if (title.length() > 200) {
            Toast.makeText(this, "最多输入200字标题", Toast.LENGTH_SHORT).show();
            return;
        }

        if (content.length() > 4000) {
            Toast.makeText(this, "最多输入4000字内容", Toast.LENGTH_SHORT).show();
            return;
        }

        if (StringUtils.isEmpty(content)) {
            Toast.makeText(this, R.string.input_content_hint,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtils.isEmpty(title)) {
            Toast.makeText(this, R.string.input_title_hint, Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        if (!gardenBox.isChecked() && !teacherBox.isChecked()
                && !parentBox.isChecked()) {
            Toast.makeText(this, "请至少选择一个接受目标", Toast.LENGTH_SHORT).show();
            return;
        }

        if (checkNum == null) {
            Toast.makeText(this, "请至少选择一所幼儿园", Toast.LENGTH_SHORT).show();
            return;
        }

        // Title, content and type are written to mDetail only after every check passes, just
        // before the task reads mDetail on its background thread.
        mDetail.setTitle(title);
        mDetail.setContent(content);
        mDetail.setType(type);

        // The result is set before the upload starts and set again on success.
        setResult(RESULT_OK);
        postPolicyTask = new PostPolicyTask();
        postPolicyTask.execute();
    }

    /**
     * Maps the checkbox states to type. Because the listener makes parents imply teachers and
     * teachers imply kindergartens, a state such as kindergartens plus parents without teachers is
     * not reached through the boxes, and it would leave type unchanged.
     */
    private void judgeType() {
        if (gardenBox.isChecked() && !teacherBox.isChecked()
                && !parentBox.isChecked()) {
            type = 0;
        } else if (gardenBox.isChecked() && teacherBox.isChecked()
                && !parentBox.isChecked()) {
            type = 1;

        } else if (gardenBox.isChecked() && teacherBox.isChecked()
                && parentBox.isChecked()) {
            type = 2;

        }
    }

    class ImagesAdapter extends BaseAdapter {
        Context mContext;

        public ImagesAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public int getCount() {
            // 末尾多一项用于添加图片
            int size = selectedImgs.size();
            // Always one extra cell for the add tile: no pictures give 1, three pictures give 4.
            return size == 0 ? 1 : size + 1;
        }

        @Override
        public Object getItem(int position) {
            // Items are identified only by position; the data itself is read from selectedImgs in
            // getView.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // New cells are square ImageViews 75 dp on a side, e.g. 150 px at density 2.0, cropped
            // to fill.
            if (convertView == null) {
                ImageView iv = new ImageView(mContext);
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                float density = metrics.density;
                int sideLength = (int) (75 * density);
                iv.setLayoutParams(new AbsListView.LayoutParams(sideLength,
                        sideLength));
                iv.setAdjustViewBounds(false);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setPadding(2, 2, 2, 2);
                convertView = iv;
                holder = new Holder();
                holder.iv = iv;
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            holder.pos = position;
            // The image is set only when the parent's child count equals this position, i.e. while
            // the cell is being added; with two children attached, position 2 loads, but a
            // repeated call for position 0 does nothing and the view keeps what it already shows.
            if (parent.getChildCount() == position) { // 防止一屏填不满重复加载
                if (position < selectedImgs.size())
                    ImageLoader.getInstance().displayImage(
                            selectedImgs.get(holder.pos).getPrefixLocalPath(),
                            holder.iv, MibabyApplication.defaultOptions);
                else
                    holder.iv.setImageResource(R.drawable.pic_add);
            }
            return convertView;
        }

        class Holder {
            ImageView iv;
            int pos;
        }
    }

    /**
     * Started with no arguments; doInBackground ignores its parameters and reads mDetail and
     * chooseSchools from the activity.
     */
    class PostPolicyTask extends AsyncTask<PolicyNotice, Object, com.elneto.mibaby.bureau.api.Result> {
        ProgressDialog pd = new ProgressDialog(PostPolicyActivity.this);
        /**
         * Set on the UI thread by onProgressUpdate when the background call threw, so
         * onPostExecute skips its result handling.
         */
        boolean failed;

        @Override
        protected void onPreExecute() {
            pd.setMessage(getString(R.string.isRunning));
            pd.show();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            if (values != null && values.length > 0) {
                if (values[0] instanceof Exception) {
                    failed = true;
                    Toast.makeText(PostPolicyActivity.this,
                            R.string.publish_grow_error, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }

        @Override
        protected com.elneto.mibaby.bureau.api.Result doInBackground(PolicyNotice... arg0) {

            com.elneto.mibaby.bureau.api.Result result = null;
            try {
                result = ApiClient.postPolicy(getApp(), mDetail,chooseSchools);
            } catch (Exception e) {
                // Exceptions are routed through publishProgress so the toast and the failed flag
                // are handled on the UI thread; result stays null.
                publishProgress(e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(com.elneto.mibaby.bureau.api.Result r) {
            super.onPostExecute(r);
            if (!failed) {
                // Only the code "14004" counts as success and closes the screen with RESULT_OK;
                // any other result shows the server message and keeps the form open for another
                // try.
                if (r != null && "14004".equals(r.getCode())) {
                    Toast.makeText(PostPolicyActivity.this,
                            getString(R.string.publish_success), Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();

                } else {
                    Toast.makeText(PostPolicyActivity.this, r.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            // The dialog is dismissed in every outcome, including failures.
            pd.dismiss();
        }
    }

    /**
     * Keeps the three boxes consistent: parents imply teachers, teachers imply kindergartens, and
     * unchecking teachers also clears parents. CompoundButton notifies only when a state actually
     * changes, so the setChecked calls here re-enter this listener just for changed boxes and the
     * cascade ends.
     */
    class MyCheckedChangedListener implements
            CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // States are read before any change; e.g. checking parents makes par true, which
            // checks teachers, and that nested call then also checks kindergartens.
            boolean tea = teacherBox.isChecked();
            boolean par = parentBox.isChecked();

            if (tea) {
                teacherBox.setChecked(true);
                gardenBox.setChecked(true);
            }
            if (par) {
                teacherBox.setChecked(true);
                parentBox.setChecked(true);
            }

            // Unchecking teachers resets to kindergartens only, clearing parents too; unchecking
            // parents alone leaves teachers checked.
            if (buttonView.getId() == R.id.teacher_checkbox) {
                if (!tea) {
                    gardenBox.setChecked(true);
                    teacherBox.setChecked(false);
                    parentBox.setChecked(false);

                }
            }
        }

    }
}
