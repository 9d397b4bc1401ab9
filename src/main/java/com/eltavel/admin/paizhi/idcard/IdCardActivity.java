/*
 * Stand-alone screen that drives the card reader by hand through three buttons, each revealed by
 * the step before it. The connect button binds HsOtgService, unbinding any earlier connection
 * first. MyConn then tries init up to twice and, on success, shows the status and SAM text and
 * reveals the find button. Find calls Authenticate on the UI thread, shows the result and reveals
 * the read button whatever the result. Read runs ReadCard and Unpack on an AsyncTask and shows the
 * holder's details, fingerprint text and photo through onProgressUpdate; onDestroy releases the
 * reader and the binding.
 */
package com.eltavel.admin.paizhi.idcard;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltavel.admin.paizhi.R;
import com.huashi.otg.sdk.HSInterface;
import com.huashi.otg.sdk.HsOtgService;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;

/**
 * Holds the reader interface and the binding itself instead of going through IDCardConnect, and
 * shows results in its own views rather than through a listener.
 */
public class IdCardActivity extends Activity {

    private static final String TAG = "IdCardActivity";
    /**
     * Set by MyConn on connection and cleared on disconnection; authenticate and readIdCard check
     * it before use.
     */
    private HSInterface mHSinterface;
    private Intent service;
    /**
     * Null until the connect button is pressed, and null again after a disconnection; onClick and
     * onDestroy only unbind when it is set.
     */
    private MyConn conn;
    private Button bt_conn;
    private Button bt_find;
    private TextView tv_sam;
    private TextView tv_statu;
    private ImageView iv_photo;
    private TextView tv_info;
    private Button bt_read;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    private void initView() {
        setContentView(R.layout.activity_idcard);
        tv_sam = (TextView) findViewById(R.id.sam);
        tv_info = (TextView) findViewById(R.id.tv_info);
        tv_statu = (TextView) findViewById(R.id.statu);
        iv_photo = (ImageView) findViewById(R.id.iv_photo);

        bt_conn = (Button) findViewById(R.id.conn);
        bt_find = (Button) findViewById(R.id.find);
        // Find and read start hidden; find appears after a successful init and read after any
        // authentication attempt.
        bt_find.setVisibility(View.INVISIBLE);
        bt_read = (Button) findViewById(R.id.read);
        bt_read.setVisibility(View.INVISIBLE);
    }

    private void initData() {

        // Built once and reused for every bind made from the connect button.
        service = new Intent(IdCardActivity.this, HsOtgService.class);

        bt_conn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unbinding the previous connection first makes a second press replace the binding
                // rather than add another.
                if (conn != null) unbindService(conn);
                conn = new MyConn();
                bindService(service, conn, Context.BIND_AUTO_CREATE);
            }
        });

        bt_find.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authenticate();
            }
        });

        bt_read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readIdCard();
            }
        });
    }

    /**
     * Runs on the UI thread. The three known codes each set a status text and any other code
     * leaves tv_info unchanged; once the interface exists, the read button is shown in every case.
     */
    private void authenticate() {
        if (mHSinterface == null) {
            showToast("mHSinterface == null");
        } else {
            int ret = mHSinterface.Authenticate();
            if (ret == STATUS_Authenticate_SUCCESS) {
                tv_info.setText("卡认证成功");
            } else if (ret == STATUS_Authenticate_Failed) {
                tv_info.setText("卡认证失败");
            } else if (ret == STATUS_UN_CONNECT) {
                tv_info.setText("未连接");
            }
            bt_read.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 接口调用返回代码
     */
    private static final int STATUS_UN_CONNECT = 0;//未连接
    /**
     * STATUS_READ_SUCCESS and STATUS_Authenticate_SUCCESS share the value 1 but are compared
     * against ReadCard and Authenticate results respectively.
     */
    private static final int STATUS_READ_SUCCESS = 1;
    private static final int STATUS_Authenticate_SUCCESS = 1;
    private static final int STATUS_Authenticate_Failed = 2;

    /**
     * Ignored when the service is not connected. Clearing the text and photo before the task
     * starts keeps an earlier card's data from showing during the read.
     */
    private void readIdCard() {
        if (mHSinterface != null) {
            tv_info.setText("读卡……");
            iv_photo.setImageBitmap(null);
            new AsyncTask<Void, Integer, Void>() {

                Bitmap headBp;
                // Stage codes sent through publishProgress so onProgressUpdate, on the UI thread,
                // knows which stage the background read reached.
                int progress_idInfo = 1;
                int progress_bitmap = 2;
                int progress_read_error = 3;
                int progress_bitmap_error = 4;
                int progress_finish = 5;
                // Written on the background thread and read in onProgressUpdate once
                // progress_idInfo has been published.
                String m_FristPFInfo = "";
                String m_SecondPFInfo = "";

                @Override
                protected Void doInBackground(Void... params) {
                    // ReadCard fills the static HsOtgService.ic record. The details are read from
                    // it on the UI thread, so it must still be set when progress_idInfo is
                    // handled.
                    int ret = mHSinterface.ReadCard();
                    if (ret == STATUS_READ_SUCCESS) {
                        // Two fingerprint records sit 512 bytes apart; in each, byte 4 equal to
                        // 0x01 selects the formatted text with the finger position from byte 5 and
                        // the quality from byte 6.
                        byte[] fp = HsOtgService.ic.getFpDate();
                        if (fp[4] == 0x01) {
                            m_FristPFInfo = String.format("指纹  信息：第一枚指纹注册成功。指位：%s。指纹质量：%d \n",
                                    GetFPcode(fp[5]), fp[6]);
                        } else {
                            m_FristPFInfo = "身份证无指纹 \n";
                        }
                        if (fp[4 + 512] == 0x01) {
                            m_SecondPFInfo = String.format("指纹  信息：第二枚指纹注册成功。指位：%s。指纹质量：%d \n",
                                    GetFPcode(fp[5 + 512]), fp[6 + 512]);
                        } else {
                            m_SecondPFInfo = "身份证无指纹 \n";
                        }
                        // Published before Unpack, so the details text appears first and the photo
                        // follows as a separate update.
                        publishProgress(progress_idInfo);
                        try {
                            // Unlike IDCardConnect, a non-zero Unpack result is shown here as a
                            // read failure, which replaces the details text already shown.
                            int unpack = mHSinterface.Unpack();
                            if (unpack == 0) {
                                String filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/wltlib";
                                FileInputStream fis = new FileInputStream(filepath + "/zp.bmp");
                                // headBp is set here and shown by the progress_bitmap update
                                // published right after it.
                                headBp = BitmapFactory.decodeStream(fis);
                                fis.close();
                                publishProgress(progress_bitmap);
                            } else {
                                publishProgress(progress_read_error);
                            }
                        } catch (FileNotFoundException e) {
                            publishProgress(progress_bitmap_error);
                        } catch (IOException e) {
                            publishProgress(progress_bitmap_error);
                        } catch (Exception e) {
                            publishProgress(progress_bitmap_error);
                        }
                    } else {
                        publishProgress(progress_read_error);
                    }
                    publishProgress(progress_finish);
                    return null;
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    int value = values[0];
                    if (value == progress_idInfo) {
                        // Shows the birth date with year, month and day markers, for example
                        // 1990年01月02日; the validity dates appear as the record returns them,
                        // joined by a dash.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日");
                        tv_info.setText("姓名：" + HsOtgService.ic.getPeopleName() + "\n" +
                                "性别：" + HsOtgService.ic.getSex() + "\n" +
                                "民族：" + HsOtgService.ic.getPeople() + "\n" +
                                "出生日期：" + df.format(HsOtgService.ic.getBirthDay()) + "\n" +
                                "地址：" + HsOtgService.ic.getAddr() + "\n" +
                                "身份号码：" + HsOtgService.ic.getIDCard() + "\n" +
                                "签发机关：" + HsOtgService.ic.getDepartment() + "\n" +
                                "有效期限：" + HsOtgService.ic.getStrartDate() + "-" + HsOtgService.ic.getEndDate() + "\n" +
                                m_FristPFInfo + "\n" + m_SecondPFInfo);
                        // cleared here, once shown: the UI thread reads it after doInBackground went on
                        HsOtgService.ic = null;
                    } else if (value == progress_bitmap) {
                        // If decoding returns null without throwing, this clears the image.
                        iv_photo.setImageBitmap(headBp);
                    } else if (value == progress_read_error) {
                        tv_info.setText("读卡失败");
                        // Sets the background, not the image, so the launcher icon shows behind
                        // the image that was cleared when the read started.
                        iv_photo.setBackgroundResource(R.mipmap.ic_launcher);
                    } else if (value == progress_bitmap_error) {
                        showToast("头像读取错误");
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Uses the application context rather than the activity for every toast.
     */
    private void showToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unInit runs before unbinding, while the interface is still held.
        if (mHSinterface != null) mHSinterface.unInit();
        // the service is only bound once the connect button was pressed
        if (conn != null) unbindService(conn);
    }

    /**
     * Same mapping as in IDCardConnect: 0x0B gives 右手拇指, and a byte at 0x80 or above arrives
     * negative after widening and gives 未知.
     */
    private String GetFPcode(int FPcode) {
        String s;
        switch (FPcode) {
            case 0x0B:
                s = "右手拇指";
                break;
            case 0x0C:
                s = "右手食指";
                break;
            case 0x0D:
                s = "右手中指";
                break;
            case 0x0E:
                s = "右手环指";
                break;
            case 0x0F:
                s = "右手小指";
                break;
            case 0x10:
                s = "左手拇指";
                break;
            case 0x11:
                s = "左手食指";
                break;
            case 0x12:
                s = "左手中指";
                break;
            case 0x13:
                s = "左手环指";
                break;
            case 0x14:
                s = "左手小指";
                break;
            case 0x61:
                s = "右手不确定指位";
                break;
            case 0x62:
                s = "左手不确定指位";
                break;
            case 0x63:
                s = "其他不确定指位";
                break;
            default:
                s = "未知";
                break;
        }
        return s;
    }

    /**
     * Both callbacks run on the main thread, so onServiceConnected can update views directly.
     */
    class MyConn implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mHSinterface = (HSInterface) service;
            // At most two init attempts, with a 200 ms sleep on the main thread after each
            // failure; success sets i to 0 to end the loop. If both attempts fail, no view changes
            // and the find button stays hidden.
            int i = 2;
            while (i-- > 0) {
                if (mHSinterface.init() == 1) {
                    i = 0;
                    tv_statu.setText("已连接");
                    tv_sam.setText(mHSinterface.GetSAM());
                    bt_find.setVisibility(View.VISIBLE);
                } else try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing both makes onDestroy and the connect button skip unInit and unbind once the
            // service is gone.
            conn = null;
            mHSinterface = null;
        }
    }
}
