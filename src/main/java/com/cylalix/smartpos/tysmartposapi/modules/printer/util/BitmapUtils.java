/*
 * Turns images and text into white-background bitmaps that are 384 pixels wide for the printer
 * module. Base64 helpers convert between bitmaps and PNG data. The zoom helpers scale an image and
 * place it left, centre or right on a white strip. lineGrey brightens pixels and then thresholds
 * them to pure black or white. buildPrintBitmap is the main path: each PrintElement becomes an
 * aligned image, a StaticLayout text bitmap, or two or three ratio-sized text columns, optionally
 * skewed for italics, and mergeBitmap stacks the pieces. The static fields are shared across
 * calls: buildPrintBitmap sets mPrintHeight and mVerticalAlign just before its final merge,
 * mergeBitmap clears the height afterwards, and StringtoBitmap writes x and y.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;

import com.cylalix.smartpos.tysmartposapi.modules.printer.PrintElement;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Description：创建Bitmap工具类
 */
public class BitmapUtils {

    /**
     * Vertical placement code that mergeBitmap reads only while mPrintHeight > 0: 2 centres the
     * content, 3 puts it at the bottom, and any other value puts it at the top.
     */
    private static int mVerticalAlign;
    /**
     * Fixed output height for the next mergeBitmap call; a value of 0 or less means the result is
     * exactly as tall as the stacked content. mergeBitmap resets it to 0 at the end of every call,
     * so a height set by buildPrintBitmap applies to one merge.
     */
    private static float mPrintHeight;
    /**
     * Pen position shared by StringtoBitmap. y is recomputed from font metrics at the start of
     * each call. x is assigned only for Align 1, 2 or 3, so any other value draws at whatever x an
     * earlier line or call left behind.
     */
    private static float x;
    private static float y;

    /**
     * Pixel width of every strip, background and layout canvas built here; alignment offsets,
     * calculateLen's line budget and the column split are all computed against it.
     */
    private static final int WIDTH = 384;

    /**
     * START_LEFT is the x offset for left-aligned text and for stacking in addBitmapInHead; the
     * ALIGN_ codes below are compared with PrintElement.getAlign() and with StringtoBitmap's Align
     * argument.
     */
    private static final int START_LEFT = 0;
    private static final int ALIGN_LEFT = 1;
    private static final int ALIGN_CENTER = 2;
    private static final int ALIGN_RIGHT = 3;

    /**
     * Bitmap -> String
     */
    public static String bitmapToString(Bitmap bitmap) {
        // Android's PNG encoder is lossless and ignores the quality argument. Base64.DEFAULT wraps
        // the output with line breaks, which stringToBitmap's decode with the same flag accepts.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] bytes = bos.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * String -> Bitmap
     */
    public static Bitmap stringToBitmap(String string) {
        // Any exception, such as malformed Base64, yields null; BitmapFactory.decodeByteArray also
        // returns null for bytes it cannot decode, so callers must handle null in both cases.
        try {
            byte[] bytes = Base64.decode(string, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 对图片进行缩放
     *
     * @param bgimage   原图
     * @param newWidth  目标宽度
     * @param newHeight 目标高度
     * @return 缩放后的图片
     */
    public static Bitmap zoomImage(Bitmap bgimage, double newWidth, double newHeight) {
        // 获取这个图片的宽和高
        float width = bgimage.getWidth();
        float height = bgimage.getHeight();
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 计算宽高缩放率
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        // The whole source rectangle is passed, so nothing is cropped; only the matrix changes the
        // size, and filter=true smooths the resampling.
        Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width, (int) height, matrix, true);
        return bitmap;
    }

    private static String generateFileName() {
        // Returns a random UUID in its 36-character string form.
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    /**
     * 缩放bitmap
     *
     * @param align 对齐方式，l居左，c居中，r居右
     */
    public static String zoomBase64(String base64, int newWidth, int height, String align) {
        // Scales to newWidth x height, then returns the result as is for "l". For any other align
        // it is drawn on a white WIDTH-wide strip of the same height; for example, a 200-wide
        // image with "c" lands at x = (384 - 200) / 2 = 92. An align that is none of "l", "c" or
        // "r" yields a plain white strip.
        Bitmap bmp = stringToBitmap(base64);
        bmp = zoomImage(bmp, newWidth, height);
        if ("l".equals(align)) {
            return bitmapToString(bmp);
        }

        Bitmap newBmp = createBitmap(WIDTH, height);
        Bitmap merged = mergeBitmap(newBmp, bmp, align);
        return bitmapToString(merged);
    }

    /**
     * Same steps as zoomBase64, but the positioned Bitmap is returned instead of being re-encoded
     * to Base64.
     */
    public static Bitmap zoomBmp(String base64, int newWidth, int height, String align) {
        Bitmap bmp = stringToBitmap(base64);
        bmp = zoomImage(bmp, newWidth, height);
        if ("l".equals(align)) {
            return bmp;
        }

        Bitmap newBmp = createBitmap(WIDTH, height);
        Bitmap merged = mergeBitmap(newBmp, bmp, align);
        return merged;
    }

    /**
     * 缩放bitmap
     *
     * @param align 对齐方式，l居左，c居中，r居右
     */
    public static Bitmap zoomBmp(Bitmap bmp, String align) {
        // Keeps the source height and only moves the image horizontally. "l" returns the very same
        // Bitmap object rather than a copy.
        if ("l".equals(align)) {
            return bmp;
        }

        Bitmap newBmp = createBitmap(WIDTH, bmp.getHeight());
        Bitmap merged = mergeBitmap(newBmp, bmp, align);
        return merged;

    }

    /**
     * 变灰
     */
    public static Bitmap lineGrey(Bitmap img) {
        // Each channel becomes channel * 1.1 + 30, clamped at 255, and alpha is kept; the result
        // is then thresholded by gray2Binary. Brightening first pushes mid-tones past the
        // threshold of 95: a pixel of (70,70,70) becomes (107,107,107) and prints white, while
        // unbrightened it would have gray 70 and print black.
        int width = img.getWidth();
        int height = img.getHeight();

        // A mutable ARGB_8888 copy is needed so setPixel can write. Reads still come from img, so
        // rewritten pixels never feed back into later reads.
        Bitmap bmpRet = img.copy(Bitmap.Config.ARGB_8888, true);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int color = img.getPixel(x, y);
                // The channel is masked before shifting, so the sign-carrying alpha byte cannot
                // leak in and red stays in 0..255.
                int red = (color & 0x00FF0000) >> 16;
                int green = (color & 0x0000FF00) >> 8;
                int blue = color & 0x000000FF;
                // Example: 100 becomes 140, and 210 becomes 261 and is clamped to 255 below.
                red = (int) (red * 1.1 + 30);
                green = (int) (green * 1.1 + 30);
                blue = (int) (blue * 1.1 + 30);
                if (red >= 255) {
                    red = 255;
                }

                if (green >= 255) {
                    green = 255;
                }

                if (blue >= 255) {
                    blue = 255;
                }

                // Because & binds tighter than |, this is (color & 0xFF000000) | red << 16 | green
                // << 8 | blue, so the original alpha passes through unchanged.
                color = color & 0xFF000000 | red << 16 | green << 8 | blue;
                bmpRet.setPixel(x, y, color);
            }
        }
        bmpRet = gray2Binary(bmpRet);
        return bmpRet;
    }

    /**
     * 灰色二值化,加快打印速度
     */
    private static Bitmap gray2Binary(Bitmap graymap) {
        // 二值化的阈值
        int bound = 95;
        // 得到图形的宽度和长度
        int width = graymap.getWidth();
        int height = graymap.getHeight();
        // 创建二值化图像
        Bitmap binarymap;
        // The copy is both read and written pixel by pixel. This works because each pixel is read
        // before it is overwritten and no neighbouring pixel is consulted.
        binarymap = graymap.copy(Bitmap.Config.ARGB_8888, true);
        // 依次循环，对图像的像素进行处理
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                // 得到当前的像素值
                int col = binarymap.getPixel(i, j);

                // Alpha is kept in place in the top byte so it can be ORed back without shifting.
                // The weights 0.3, 0.59 and 0.11 sum to 1, so a neutral gray keeps roughly its own
                // value.
                int alpha = col & 0xFF000000;
                int red = (col & 0x00FF0000) >> 16;
                int green = (col & 0x0000FF00) >> 8;
                int blue = col & 0x000000FF;
                // 对图像进行二值化处理
                int gray = (int) ((float) red * 0.3 + (float) green * 0.59 + (float) blue * 0.11);
                // A weighted gray above 95 is written as 255 and anything else as 0. For example,
                // (100,100,100) gives gray 100, which becomes 255. Alpha is kept.
                if (gray > bound) {
                    gray = 255;
                } else {
                    gray = 0;
                }
                // 新的ARGB
                int newColor = alpha | (gray << 16) | (gray << 8) | gray;
                // 设置新图像的当前像素值
                binarymap.setPixel(i, j, newColor);
            }
        }

        return binarymap;
    }

    // 将Bitmap转换成字符串
    private static String getPicture(Bitmap bmp) {
        // Encodes the 300x130 rescale produced by bitmap2Bytes, not the bitmap at its own size.
        String streamBuffer;
        byte[] buffer = bitmap2Bytes(bmp);
        streamBuffer = Base64.encodeToString(buffer, Base64.DEFAULT);

        return streamBuffer;

    }

    private static byte[] bitmap2Bytes(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Always rescales to exactly 300x130 whatever the source aspect ratio. recycle is called
        // only after compress has written all bytes, because a recycled bitmap cannot be
        // compressed.
        Bitmap bitmap = Bitmap.createScaledBitmap(bmp, 300, 130, true);
        bitmap.compress(Bitmap.CompressFormat.PNG, 20, baos);
        bitmap.recycle();

        return baos.toByteArray();
    }

    /**
     * 合并图片
     */
    private static Bitmap mergeBitmap(Bitmap firstBitmap, Bitmap secondBitmap, String align) {
        // The output takes the background's size and config; the background is copied first, then
        // the second image is drawn at y 0. The offsets use WIDTH rather than the background
        // width, and every caller here passes a WIDTH-wide background. Example: "r" with a
        // 100-wide image gives x = 284; "c" with a 185-wide image gives (384 - 185) / 2 = 99 by
        // integer division.
        Bitmap bitmap = Bitmap.createBitmap(firstBitmap.getWidth(), firstBitmap.getHeight(), firstBitmap.getConfig());
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(firstBitmap, new Matrix(), null);

        if ("c".equals(align)) {
            canvas.drawBitmap(secondBitmap, (WIDTH - secondBitmap.getWidth()) / 2, 0, null);
        }

        if ("r".equals(align)) {
            canvas.drawBitmap(secondBitmap, (WIDTH - secondBitmap.getWidth()), 0, null);
        }

        return bitmap;
    }

    /**
     * 创建指定大小的白色位图
     *
     * @param width  宽度
     * @param height 高度
     * @return 白色位图
     */
    private static Bitmap createBitmap(int width, int height) {
        // A new ARGB_8888 bitmap is fully transparent, so eraseColor makes it an opaque white
        // background. A height of 0 or less makes Bitmap.createBitmap throw
        // IllegalArgumentException.
        Bitmap newBit = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        newBit.eraseColor(Color.WHITE);
        //返回生成位图
        return newBit;
    }

    /**
     * 将文字转化为图片 【文字格式不要没一行最后一个字符为\n号，否则会出现空行，影响打印】
     *
     * @param text 文本
     * @return 文本图片
     */
    public static Bitmap text2Bitmap(Context context, String text, int text_size, int Align, Typeface mFont) {

        // Text without "\n" is rendered as one StringtoBitmap. Otherwise each piece is rendered
        // separately and the pieces are stacked by addBitmapInHead. String.split drops trailing
        // empty strings, so "a\nb\n" gives two pieces, while "a\n\nb" keeps an empty middle piece,
        // which StringtoBitmap turns into a 1-pixel-high transparent strip.
        if (!text.contains("\n")) {
            return StringtoBitmap(context, text, text_size, Align, mFont);
        } else {
            String[] str_line = text.split("\n");
            List<Bitmap> bmList = new ArrayList<Bitmap>();
            for (String str : str_line) {
                bmList.add(StringtoBitmap(context, str, text_size, Align, mFont));
            }
            return addBitmapInHead(bmList);
        }
    }

    /**
     * 设置文字大小 对齐等
     * text_size 字体大小，默认1
     * Align  对其方式，1左对齐，2居中，3右对齐
     *
     * @param text      文本
     * @param text_size 字体大小
     * @param Align     对齐方式
     * @return 文本图片
     */
    public static Bitmap StringtoBitmap(Context context, String text, int text_size, int Align, Typeface mFont) {

        // Returns a 384x1 transparent bitmap rather than null, so stacking callers always receive
        // a drawable bitmap of nonzero height.
        if (text == null || text.length() == 0) {
            return Bitmap.createBitmap(WIDTH, 1, Bitmap.Config.ARGB_8888);
        }

        ArrayList ArrayList_string = new ArrayList();
        String text1;
        int i = 0;
        int MaxLineWordCount = 0;
        //获取画笔
        Paint paint = new Paint();
        paint.setAntiAlias(false);

        //设置字体大小
        switch (text_size) {
            case 1:
            case 2:
                paint.setTextSize(16);
                break;
            case 3:
                paint.setTextSize(24);
                break;
            case 4:
            case 5:
                paint.setTextSize(32);
                break;
            case 6:
                paint.setTextSize(48);
                break;
            default:
                paint.setTextSize(16);
                break;
        }

        //设置字体
        paint.setTypeface(mFont);

        // Greedy wrap: calculateLen gives how many leading chars of the remaining text fit into
        // 384 px, and a chunk of that length is cut off while more text follows it. Example at
        // size 3 (12 px per half-width char): 40 ASCII chars give a first chunk of 32 (32 x 12 =
        // 384) and leave 8.
        MaxLineWordCount = calculateLen(text, text_size);
        while (text.length() > i + MaxLineWordCount) {
            text1 = text.substring(i, i + MaxLineWordCount);
            i += MaxLineWordCount;
            MaxLineWordCount = calculateLen(text.substring(i), text_size);
            ArrayList_string.add(text1);
        }

        // After the loop the remainder is exactly MaxLineWordCount long, because calculateLen
        // never returns more than the length it is given; this adds that last chunk, the 8 chars
        // in the example above.
        if (text.length() == i + MaxLineWordCount) {
            text1 = text.substring(i, i + MaxLineWordCount);
            ArrayList_string.add(text1);
        }

        /**
         * FontMetrics:
         Ascent:基线之上的某个字符所能达到的最高上升高度
         Descent:基线之下的某个字符所能达到的最大下降高度
         Leading:上一行字符的Descent到下一行的Ascent之间的距离,也就是相邻行间的空白距离
         Top:是指5种上行线定义中，从最高一个字符到基准线的距离。
         Bottom:是指最低的一个字符从基准线到下行线的距离。
         */
        // 得到画笔字体大小尺寸
        Paint.FontMetrics fm = paint.getFontMetrics();
        // 获取每行高度
        int HEIGHT = (int) (Math.abs(fm.leading)) + (int) (Math.abs(fm.ascent)) + (int) (Math.abs(fm.descent)) + 8;
        // 基线到上坐标距离
        y = (int) (Math.abs(fm.leading)) + (int) (Math.abs(fm.top));
        //获得白纸
        boolean isEmpty = text.isEmpty();
        // Adds one extra line of height when the text is empty or contains "\n"; the text is
        // non-empty at this point, so only an embedded newline triggers it.
        int bool = (isEmpty | text.contains("\n")) ? 1 : 0;
        // The bitmap is as tall as the chunk count plus that extra line, times HEIGHT, and is
        // WIDTH wide whatever the text's measured width.
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, (ArrayList_string.size() + bool) * HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);//白色
        Canvas canvas = new Canvas(bitmap);

        for (Object str : ArrayList_string) {
            // measureText uses the same paint as drawText, so right alignment ends the text
            // exactly at x = 384 and centring splits the leftover space evenly.
            if (Align == ALIGN_RIGHT) {
                //右对齐
                x = WIDTH - paint.measureText((String) str);
            } else if (Align == ALIGN_LEFT) {
                //左对齐
                x = START_LEFT;
            } else if (Align == ALIGN_CENTER) {
                //居中对齐
                x = (WIDTH - paint.measureText((String) str)) / 2;
            }

            // A chunk that is empty or holds "\n" is drawn half a line lower and consumes two line
            // heights, since y advances here and again after the if. text2Bitmap splits on "\n"
            // first, so only direct callers can produce such chunks.
            if (((String) str).isEmpty() | ((String) str).contains("\n")) {
                canvas.drawText((String) str, x, y + HEIGHT / 2, paint);//---------------(+HEIGHT/2) 字体转bitmap时，换行符字体偏上
                y += HEIGHT;
            } else {
                canvas.drawText((String) str, x, y, paint);
            }

            //移动到下一行
            y += HEIGHT;
        }
        canvas.save();
        canvas.restore();

        return bitmap;
    }

    /**
     * 将多行图片添加到一个图片 头部
     */
    public static Bitmap addBitmapInHead(List<Bitmap> bmList) {
        // Stacks the bitmaps top to bottom at x 0 on a canvas as wide as the widest and as tall as
        // their sum; areas a narrower bitmap doesn't cover stay transparent. An empty list gives
        // height 0, which Bitmap.createBitmap rejects with IllegalArgumentException.
        Bitmap newbm = Bitmap.createBitmap(MaxWidthOfBitmapList(bmList), CaculateTotalHeight(bmList), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newbm);

        int h = 0;
        for (int i = 0; i < bmList.size(); i++) {
            canvas.drawBitmap(bmList.get(i), START_LEFT, h, null);//从坐标位置h开始画，确保顶边对齐
            h += bmList.get(i).getHeight();
        }
        return newbm;
    }

    /**
     * 计算bitmap列表的最大宽度
     */
    private static int MaxWidthOfBitmapList(List<Bitmap> bmlist) {
        // An empty or null list falls back to WIDTH, so the width is never 0.
        if ((bmlist == null) || bmlist.size() == 0)
            return WIDTH;

        int maxWidth = 0;

        for (Bitmap bm : bmlist) {
            int width = bm.getWidth();
            if (maxWidth < width) {
                maxWidth = width;
            }
        }

        return maxWidth;
    }

    /**
     * 计算bitmap列表的高度总和
     */
    private static int CaculateTotalHeight(List<Bitmap> bmlist) {
        // Heights are summed without any gap, so consecutive bitmaps touch.
        int total_height = 0;
        if ((bmlist == null) || bmlist.size() == 0) {
            return total_height;
        }

        for (Bitmap bm : bmlist) {
            total_height += bm.getHeight();
        }
        return total_height;
    }


    /**
     * 得到分解后最长
     */
    private static int calculateLen(String str, int text_size) {
        // 初始长度为0
        int MaxLineWordCount = 0;
        byte[] bytes;
        if (str == null || str.length() == 0) {
            return MaxLineWordCount;
        }

        try {
            int textWidth;
            switch (text_size) {
                case 1:
                case 2:
                    textWidth = 16;
                    break;
                case 3:
                    textWidth = 24;
                    break;
                case 4:
                case 5:
                    textWidth = 32;
                    break;
                case 6:
                    textWidth = 48;
                    break;
                default:
                    textWidth = 20;
                    break;
            }

            int max_line_text_size = WIDTH;
            for (int i = 0; i < str.length(); i++) {
                // A missing "gbk" charset throws UnsupportedEncodingException, which lands in the
                // catch below and makes the whole string count as one line.
                bytes = String.valueOf(str.charAt(i)).getBytes("gbk");
                if (bytes.length == 1) {
                    max_line_text_size -= textWidth / 2;//半角字符树木占一半宽度
                    MaxLineWordCount += 1;
                }
                if (bytes.length == 2) {
                    max_line_text_size -= textWidth;//全角字符数目占一个宽度
                    MaxLineWordCount += 1;
                }

                if (max_line_text_size == 0) {
                    return MaxLineWordCount;
                } else if (max_line_text_size < 0) {
                    return MaxLineWordCount - 1;
                }
            }
            return str.length();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return str.length();
    }


    /**
     * 将多个按顺序排列的打印信息转为bitmap对象
     *
     * @param printList 原始打印信息
     * @param typeface  字体
     * @param paddingBottom 每一个的文本或者图片的底部填充像素值
     * @param printWidth 可用打印宽度
     * @param printHeight 可用打印高度
     *
     * @param align bitmap的对齐方式
     *              <ul>
     *              <li>0,默认顶端对齐
     *              <li>1,顶端对齐
     *              <li>2,中间对齐
     *              <li>3,底部对齐
     *              </ul>
     *
     *
     * @return 合并后的bitmap
     */
    public static Bitmap buildPrintBitmap(
            final List<PrintElement> printList,
            final Typeface typeface,
            final int paddingBottom,
            final float printWidth,
            final float printHeight,
            final int align){

        // Stays null for a null or empty list, or when no element produced a bitmap.
        Bitmap res = null;
        if (printList != null && printList.size() != 0) {
            List<Bitmap> bitmapList = new ArrayList<>();
            for (PrintElement printElement : printList) {
                // An element is treated as an image only when all four text getters return null;
                // if any text is set it is rendered as text, even if it also carries a bitmap.
                if(printElement.getText() == null &&
                        printElement.getLeftText() == null &&
                        printElement.getCenterText() == null &&
                        printElement.getRightText() == null){
                    // 图片
                    if(printElement.getBitmap() != null){
                        Bitmap bm = printElement.getBitmap();
                        // Wider images are squeezed to 384 px while keeping their height, so the
                        // aspect ratio changes (768x200 becomes 384x200) and no alignment is
                        // applied. Narrower images are positioned on a white strip; align 1 or any
                        // code other than 2 and 3 leaves the image untouched.
                        if(bm.getWidth() > WIDTH){ //384为默认打印宽度
                            bm = BitmapUtils.zoomImage(bm, WIDTH, bm.getHeight());
                        }else{
                            int bitmapAlign = printElement.getAlign();
                            if(bitmapAlign == ALIGN_LEFT){ // 居左
                                bm = BitmapUtils.zoomBmp(bm, "l");
                            }else if(bitmapAlign == ALIGN_CENTER){ // 居中
                                bm = BitmapUtils.zoomBmp(bm, "c");
                            }else if(bitmapAlign == ALIGN_RIGHT){ // 居右
                                bm = BitmapUtils.zoomBmp(bm, "r");
                            }
                        }
                        bitmapList.add(bm);
                    }else {
                        // not support
                        TYLog.d("BitmapUtils", "not support");
                    }
                }else {
                    // 文本
                    Bitmap bitmap = buildText2Bitmap(printElement, typeface,
                            paddingBottom, printWidth);
                    // Can be null: an italic element whose text is only newlines, such as "\n",
                    // splits into zero lines, and mergeBitmap returns null for an empty list.
                    if (bitmap != null) {
                        bitmapList.add(bitmap);
                    }
                }
            }

            if (bitmapList.size() > 0) {
                // Set only now, after every element is built, so the italic merges inside
                // buildText2Bitmap run with a height of 0; mergeBitmap clears it again after this
                // final merge.
                mPrintHeight = printHeight;
                mVerticalAlign = align;
                res = BitmapUtils.mergeBitmap(bitmapList, paddingBottom);
            }
        }

        return res;
    }

    /**
     * 解析分段打印对齐比例(使用系统默认比例时返回Null)
     *
     * @param ratio 分段打印对齐比例
     * @param centerText 中间段打印文本
     *
     * @return 各段对齐比例集合
     */
    private static String[] parseRatio(String ratio, String centerText){

        // With centerText present, exactly three positive integers are needed, for example
        // "2:1:1". Without it, two or three parts are accepted, and in the three-part form the
        // middle part is not checked at all, so "2:x:1" passes. A non-numeric part raises
        // NumberFormatException, which is caught and leads to null. "3:1" with a centre text
        // therefore returns null, and the caller falls back to 1:1:1.
        if(ratio.contains(":")){
            String[] rates = ratio.split(":");
            if(centerText != null){
                if(rates.length == 3){
                    try {
                        for(String rate : rates){
                            if(Integer.parseInt(rate) <= 0){
                                return null;
                            }
                        }
                        return rates;
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }else{
                try {
                    if(rates.length == 3 || rates.length == 2){
                        int count = 0;
                        for(String rate : rates){
                            if(rates.length == 3 && count == 1){
                                count++;
                                continue;
                            }
                            if(Integer.parseInt(rate) <= 0){
                                return null;
                            }
                            count++;
                        }
                        return rates;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        }

        return null;
    }

    /**
     * 将接入的PrintElement打印元素，转换为Bitmap
     *
     * @param textPrintElement 文本打印元素
     * @param typeface 文本使用的字体
     * @param paddingBottom 底部填充像素值
     * @param printWidth 可用打印宽度
     *
     * @return 文本bitmap
     */
    private static Bitmap buildText2Bitmap(PrintElement textPrintElement,
                                          Typeface typeface, int paddingBottom,float printWidth) {
        // Bold, strike-through and underline come straight from the element, so they apply to
        // every column the paint is later used for.
        TextPaint tp = new TextPaint();
        tp.setColor(Color.BLACK);
        tp.setAntiAlias(true);
        tp.setTypeface(typeface);
        tp.setFakeBoldText(textPrintElement.isBold());
        tp.setStrikeThruText(textPrintElement.isStrikeout());// 删除线（中划线）
        tp.setUnderlineText(textPrintElement.isUnderline());// 下划线

        float textSize;
        // Codes map to pixel sizes, and some also set a horizontal scale: 0.5 halves each glyph's
        // width and 2 doubles it. For example, code 12 draws 16-px text at double width, and code
        // 17 draws 96-px text at half width. Codes not listed here, including 2 and 4, use 24 px.
        switch (textPrintElement.getTextSize()) {
            case 1:
                textSize = 16;
                break;
            case 3:
                textSize = 23.5f;
                break;
            case 5:
                textSize = 32;
                break;
            case 6:
                textSize = 48;
                break;

            case 17:
                tp.setTextScaleX(0.5f);
                textSize = 96;
                break;

            // 常款 | 纵向
            case 12:
                textSize = 16;
                tp.setTextScaleX(2);
                break;
            case 14:
                textSize = 24;
                tp.setTextScaleX(2);
                break;
            case 16:
                textSize = 32;
                tp.setTextScaleX(2);
                break;

            // 横宽 | 广
            case 13:
                tp.setTextScaleX(0.5f);
                textSize = 48;
                break;
            case 15:
                tp.setTextScaleX(0.5f);
                textSize = 64;
                break;

            // 倍高
            case 18:
                tp.setTextScaleX(2);
                textSize = 48;
                break;

            // 横宽 | 瘦
            case 11:
                tp.setTextScaleX(0.5f);
                textSize = 32;
                break;

            default:
                textSize = 24;
                break;
        }

        Layout.Alignment alignment;
        int textAlign = textPrintElement.getAlign();
        // Code 3 maps to ALIGN_OPPOSITE (right for left-to-right text) and code 2 to ALIGN_CENTER;
        // any other value is ALIGN_NORMAL.
        if(textAlign == ALIGN_RIGHT){
            // 右对齐
            alignment = Layout.Alignment.ALIGN_OPPOSITE;
        }else if(textAlign == ALIGN_CENTER){
            // 居中对齐
            alignment = Layout.Alignment.ALIGN_CENTER;
        }else{
            // 左对齐
            alignment = Layout.Alignment.ALIGN_NORMAL;
        }
        tp.setTextSize(textSize);

        String leftText = textPrintElement.getLeftText();
        String centerText = textPrintElement.getCenterText();
        String rightText = textPrintElement.getRightText();
        // Elements with no column text use the whole-line layout; setting any of left, centre or
        // right switches to the column layout, which ignores getText().
        if(leftText == null && centerText == null && rightText == null){
            return getPrintBitmap(tp, alignment, textPrintElement, textSize, paddingBottom, printWidth);
        }else {
            return getPrintSegmentBitmap(tp, alignment, textPrintElement, textSize, paddingBottom);
        }
    }

    /**
     * 将文本按行转换为倾斜的bitmap列表
     *
     * @param tp            文本画笔
     * @param alignment     bitmap对齐
     * @param text          文本
     * @param textSize      文本大小
     * @param paddingBottom 行间距附加像素值
     * @param maxWidth      文本可用宽度
     * @param startPosition 文本绘制的横向起始位置
     * @return 每行文本对应的bitmap
     */
    private static List<Bitmap> getBitmapArr(TextPaint tp, Layout.Alignment alignment, String text,
                                             float textSize, int paddingBottom, int maxWidth, int startPosition) {
        // Each "\n"-separated line gets its own StaticLayout. With spacing multiplier 0 and extra
        // spacing textSize + paddingBottom, each line is exactly that tall, for example 24 + 4 =
        // 28 px. The line is drawn into a WIDTH-wide transparent bitmap shifted right by
        // startPosition, trimmed of the layout's padding and skewed.
        String[] lines = text.split("\n");
        StaticLayout layout_temp;
        Bitmap bm_temp;
        Canvas canvas_temp;
        List<Bitmap> bmlist_temp = new ArrayList<>();
        for (String line : lines) {
            layout_temp = new StaticLayout(line, tp, maxWidth,
                    alignment, 0, textSize + paddingBottom, true);
            int bottomRemovePadding = layout_temp.getBottomPadding();
            int TopRemovePadding = layout_temp.getTopPadding();

            bm_temp = Bitmap.createBitmap(BitmapUtils.WIDTH, layout_temp.getHeight(),
                    Bitmap.Config.ARGB_8888);
            canvas_temp = new Canvas(bm_temp);
            canvas_temp.save();
            canvas_temp.translate(startPosition, 0);
            layout_temp.draw(canvas_temp);
            canvas_temp.restore();
            // getTopPadding is 0 or negative and getBottomPadding is 0 or positive, so negating
            // the top value gives the row count to cut from the top.
            bm_temp = deleteMarginSpace(bm_temp, -TopRemovePadding, bottomRemovePadding);
            bmlist_temp.add(setBitmapItalic(bm_temp));
        }

        return bmlist_temp;
    }

    /**
     * 获取完整文本bitmap
     *
     * @param tp            文本画笔
     * @param alignment     bitmap对齐
     * @param printElement  传入的文本打印元素
     * @param textSize      文本大小
     * @param paddingBottom 行间距附加像素值
     * @param printWidth    可用打印宽度
     *
     * @return 文本bitmap
     */
    private static Bitmap getPrintBitmap(TextPaint tp, Layout.Alignment alignment,
                                         PrintElement printElement, float textSize, int paddingBottom, float printWidth) {
        String text = printElement.getText();

        // Wraps with explicit newlines measured by the same paint, so that no manual line exceeds
        // printWidth before StaticLayout applies its own wrapping.
        text = handleText(tp, text, printWidth);//将text文档格式化为适合本打印设备的格式
        float startPosition = 0;
        if (printWidth != WIDTH) {
            // Centres a narrower printing area inside the 384-px strip: a printWidth of 320 gives
            // an offset of 32.
            startPosition = (WIDTH - printWidth) /2;
        }
        /** 可用宽度 */
        int maxWidth = (int) printWidth;

        /** 斜体状态 */
        boolean italicStyle = printElement.isItalic();

        // In the italic path, mergeBitmap adds paddingBottom below each line on top of the line
        // spacing already set in the layout.
        if(italicStyle){
            List<Bitmap> bitmapArr = getBitmapArr(tp, alignment, text, textSize, paddingBottom, maxWidth, (int) startPosition);
            return BitmapUtils.mergeBitmap(bitmapArr, paddingBottom);
        }

        StaticLayout layout = new StaticLayout(text, tp, maxWidth,
                alignment, 0, textSize + paddingBottom, true);
        // These padding values come from includepad = true and are cut off again by
        // deleteMarginSpace below.
        int bottomRemovePadding = layout.getBottomPadding();
        int TopRemovePadding = layout.getTopPadding();

        Bitmap bm = Bitmap.createBitmap(BitmapUtils.WIDTH, layout.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.save();
        if (printWidth != WIDTH) {
            canvas.translate(startPosition, 0);
        }
        layout.draw(canvas);
        canvas.restore();
        bm = deleteMarginSpace(bm, -TopRemovePadding, bottomRemovePadding);
        return bm;
    }

    /**
     * 获取分栏打印bitmap
     *
     * @param tp            文本画笔
     * @param alignment     bitmap对齐
     * @param printElement  传入的文本打印元素
     * @param textSize      文本大小
     * @param paddingBottom 行间距附加像素值
     *
     * @return 文本bitmap
     */
    private static Bitmap getPrintSegmentBitmap(TextPaint tp, Layout.Alignment alignment,
                                                PrintElement printElement, float textSize,
                                                int paddingBottom){
        // Missing left or right text becomes an empty column, while a null centre means the layout
        // has two columns.
        String leftText = printElement.getLeftText();
        String rightText = printElement.getRightText();
        String centerText = printElement.getCenterText();
        String ratio = printElement.getRatio();

        leftText = leftText == null ? "" : leftText;
        rightText = rightText == null ? "" : rightText;

        /** 分段打印的各段对齐比例 */
        String[] rates = null;
        // Defaults to 1:1:1; the centre weight is forced to 0 below when there is no centre text,
        // so the default becomes 1:1.
        int left_rate = 1;
        int center_rate = 1;
        int right_rate = 1;
        if(!TextUtils.isEmpty(ratio)){
            rates = parseRatio(ratio, centerText);
        }

        if(rates != null){
            left_rate = Integer.parseInt(rates[0]);
            // For two-part ratios rates[1] is also the last entry, so the right weight and any
            // centre weight read the same value; the centre weight is zeroed when centre text is
            // absent.
            center_rate = centerText == null ? 0 : Integer.parseInt(rates[1]);
            right_rate = Integer.parseInt(rates[rates.length - 1]);
        }else{
            TYLog.w("BitmapUtils", "Illegal ratio parameter: " + ratio + ", using the default ratio 1:1:1");
        }
        center_rate =  centerText == null ? 0 : center_rate;

        int total_rate = left_rate + center_rate + right_rate;
        // 扣除8px的间隔空白后按比例分配宽度
        int left_content_width = (BitmapUtils.WIDTH - 8) * left_rate / total_rate;
        int center_content_width = centerText == null ? 0
                : center_rate * (BitmapUtils.WIDTH - 8) / total_rate;
        int right_content_width = (BitmapUtils.WIDTH - 8) * right_rate / total_rate;

        // 按各段宽度对文本进行换行处理
        leftText = handleSegmentText(tp, leftText, left_content_width);
        centerText = centerText == null ? null : handleSegmentText(tp, centerText, center_content_width);
        rightText = handleSegmentText(tp, rightText, right_content_width);

        /** 斜体状态 */
        boolean italicStyle = printElement.isItalic();

        // Each column is laid out and stacked separately into WIDTH-wide strips at its own x
        // offset, and then the strips are overlaid. Unlike the path below, every column here uses
        // the element's alignment.
        if(italicStyle){
            List<Bitmap> bitmapArrResult = new ArrayList<>();
            List<Bitmap> bitmapArr;
            bitmapArr = getBitmapArr(tp, alignment, leftText, textSize, paddingBottom, left_content_width, 0);
            bitmapArrResult.add(BitmapUtils.mergeBitmap(bitmapArr, paddingBottom));

            if(centerText != null){
                bitmapArr = getBitmapArr(tp, alignment, centerText, textSize, paddingBottom, center_content_width, left_content_width + 4);
                bitmapArrResult.add(BitmapUtils.mergeBitmap(bitmapArr, paddingBottom));
            }

            bitmapArr = getBitmapArr(tp, alignment, rightText, textSize, paddingBottom, right_content_width, WIDTH - right_content_width);
            bitmapArrResult.add(BitmapUtils.mergeBitmap(bitmapArr, paddingBottom));

            return BitmapUtils.mergeSegmentBitmap(bitmapArrResult);
        }

        // Left and centre columns are laid out left-aligned and the right column right-aligned
        // within its width. includepad is false and line spacing is textSize + 5, so paddingBottom
        // does not affect line height here.
        StaticLayout layout_left = new StaticLayout(leftText, tp, left_content_width,
                Layout.Alignment.ALIGN_NORMAL, 0, textSize + 5,
                false);
        StaticLayout layout_right = new StaticLayout(rightText, tp, right_content_width,
                Layout.Alignment.ALIGN_OPPOSITE, 0, textSize + 5,
                false);
        StaticLayout layout_center = centerText == null ? null
                : new StaticLayout(centerText, tp, center_content_width,
                Layout.Alignment.ALIGN_NORMAL, 0, textSize + 5,
                false);

        int left_height = layout_left.getHeight();
        int center_height = centerText == null ? 0 : layout_center.getHeight();
        int right_height = layout_right.getHeight();
        // The strip is as tall as the tallest of the columns.
        int bitmap_height = left_height > right_height ? left_height : right_height;
        bitmap_height = bitmap_height > center_height ? bitmap_height : center_height;

        Bitmap bm = Bitmap.createBitmap(BitmapUtils.WIDTH, bitmap_height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);

        canvas.save();
        layout_left.draw(canvas);
        canvas.restore();

        if(centerText != null){
            canvas.save();
            canvas.translate(left_content_width + 4, 0);
            layout_center.draw(canvas);
            canvas.restore();
        }

        canvas.save();
        canvas.translate(WIDTH - right_content_width, 0);
        layout_right.draw(canvas);
        canvas.restore();

        // The left column's padding values are used to trim the combined strip.
        int TopRemovePadding = layout_left.getTopPadding();
        int bottomRemovePadding = layout_left.getBottomPadding();
        bm = deleteMarginSpace(bm, -TopRemovePadding, bottomRemovePadding);

        return bm;
    }

    /**
     * 将多个bitmap纵向合并为一个bitmap，
     * 设置了打印高度时按垂直对齐方式放置内容
     *
     * @param bitmapArr     bitmap列表
     * @param paddingBottom 每个bitmap的底部填充像素值
     *
     * @return 合并后的bitmap
     */
    public static Bitmap mergeBitmap(List<Bitmap> bitmapArr, int paddingBottom) {
        // The total height counts each bitmap plus paddingBottom: heights 30 and 40 with padding 4
        // give 78. With mPrintHeight 100, code 2 gives an offset of (100 - 78) / 2 = 11 and code 3
        // gives 22. Content taller than mPrintHeight starts at 0 and is cut off at the bottom of
        // the fixed-height canvas.
        if (bitmapArr == null || bitmapArr.size() == 0) {
            return null;
        }

        int total_height = 0;
        int max_width = 0;
        for (Bitmap bm : bitmapArr) {
            total_height = total_height + bm.getHeight() + paddingBottom;
            if (max_width < bm.getWidth()) {
                max_width = bm.getWidth();
            }
        }

        Bitmap result;
        int offsetY;
        if (mPrintHeight > 0) {
            result = Bitmap.createBitmap(max_width, (int) mPrintHeight, Bitmap.Config.ARGB_8888);
            if (mVerticalAlign == 2) {
                // 中间对齐
                offsetY = (int) (mPrintHeight - total_height) / 2;
            } else if (mVerticalAlign == 3) {
                // 底部对齐
                offsetY = (int) (mPrintHeight - total_height);
            } else {
                // 顶端对齐
                offsetY = 0;
            }
            if (offsetY < 0) {
                offsetY = 0;
            }
        } else {
            result = Bitmap.createBitmap(max_width, total_height, Bitmap.Config.ARGB_8888);
            offsetY = 0;
        }

        Canvas canvas = new Canvas(result);
        canvas.save();
        if (mPrintHeight > 0) {
            canvas.translate(0, offsetY);
        }
        int top = 0;
        for (int i = 0; i < bitmapArr.size(); i++) {
            // Each bitmap gets paddingBottom white rows below it. The next top advances by the
            // previous unpadded height plus paddingBottom, so that margin fills exactly the gap
            // before the next item.
            Bitmap bm = setBitmapButtomMargin(bitmapArr.get(i), paddingBottom);
            if (bitmapArr.size() == 1) {
                canvas.drawBitmap(bm, 0, 0, null);
            } else if (i == 0) {
                canvas.drawBitmap(bm, 0, 0, null);
            } else {
                top = bitmapArr.get(i - 1).getHeight() + top + paddingBottom;
                canvas.drawBitmap(bm, 0, top, null);
            }
        }
        canvas.restore();
        // 打印高度只对本次合并生效
        mPrintHeight = 0;
        return result;
    }

    /**
     * 将分段的bitmap叠加为一个bitmap
     *
     * @param bitmapArr 各段的bitmap
     *
     * @return 叠加后的bitmap
     */
    public static Bitmap mergeSegmentBitmap(List<Bitmap> bitmapArr) {
        // Layers are drawn at the origin in list order, so later ones cover earlier ones where
        // they are opaque. The result takes the largest width and height: heights 56, 28 and 84
        // give 84.
        if (bitmapArr == null || bitmapArr.size() == 0) {
            return null;
        }

        int max_width = 0;
        int max_height = 0;
        for (Bitmap bm : bitmapArr) {
            if (max_height < bm.getHeight()) {
                max_height = bm.getHeight();
            }
            if (max_width < bm.getWidth()) {
                max_width = bm.getWidth();
            }
        }

        Bitmap result = Bitmap.createBitmap(max_width, max_height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        for (int i = 0; i < bitmapArr.size(); i++) {
            canvas.drawBitmap(bitmapArr.get(i), 0, 0, null);
        }
        return result;
    }

    /**
     * 为图片设置向下的外边距
     *
     * @param bitmap source image，原始图片流
     * @param bottomMargin bottom side margin 下端外边距像素值
     *
     * @return new image，新的带外边距的图片
     */
    private static Bitmap setBitmapButtomMargin(Bitmap bitmap, int bottomMargin) {
        // A margin of 0 returns a same-size copy; only a positive margin adds white rows, so the
        // copy keeps the source's transparency.
        if (bitmap == null) {
            return null;
        }

        int bitmapWidth = bitmap.getWidth();
        Bitmap resultBitmap = Bitmap.createBitmap(bitmapWidth, bitmap.getHeight() + bottomMargin, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);

        if (bottomMargin > 0) {
            Bitmap bottomSpace = Bitmap.createBitmap(bitmapWidth, bottomMargin, Bitmap.Config.ARGB_8888);
            bottomSpace.eraseColor(Color.WHITE);
            canvas.drawBitmap(bottomSpace, 0, bitmap.getHeight(), null);
        }

        return resultBitmap;
    }

    /**
     * 将传入打印文本段落格式化为适合本打印设备的格式
     *
     * @param str 需要打印的文本信息
     *
     * @return 适合本打印设备的文本
     */
    private static String handleText(TextPaint tp, String str, float printWidth){

        // Each piece is wrapped on its own, and the pieces are rejoined with "\n" between them
        // only. Because split drops trailing empty strings, "ab\n" comes back as "ab".
        if(str.contains("\n")){
            StringBuilder stringBuilder = new StringBuilder();
            String[] strArr = str.split("\n");
            int index = 0;
            for(String text : strArr){
                index++;
                text = handleNormalText(tp, text, printWidth);
                stringBuilder.append(text);
                if(strArr.length != index){
                    stringBuilder.append("\n");
                }
            }
            return stringBuilder.toString();
        }else{
            return handleNormalText(tp, str, printWidth);
        }
    }

    /**
     * Grows a run char by char and, when its measured width exceeds printWidth, inserts "\n"
     * before the current char and empties the run.
     */
    private static String handleNormalText(TextPaint tp, String str, float printWidth){
        float len = tp.measureText(str);
        if(len > printWidth){
            StringBuilder stringBuilder = new StringBuilder(str);
            StringBuilder increase_str_builder = new StringBuilder();
            for (int index = 0; index < str.length(); index++) {
                increase_str_builder.append(str.charAt(index));
                // 超出打印宽度时插入换行
                if (!(tp.measureText(increase_str_builder.toString()) <= printWidth)) {
                    // The builder is longer than str by the number of newlines inserted so far, so
                    // this offset is index plus that count, which is the current char's position
                    // in the builder; after two insertions it is index + 2.
                    stringBuilder.insert(stringBuilder.length() - str.length() + index, "\n");
                    increase_str_builder.setLength(0);
                }
            }
            return stringBuilder.toString();
        }else{
            return str;
        }
    }

    /**
     * 将传入打印文本段落格式化为适合本打印设备的格式
     *
     * @param str 需要打印的文本信息
     *
     * @return 适合本打印设备的文本
     */
    private static String handleSegmentText(TextPaint tp, String str, float printWidth){

        // Same splitting and rejoining as handleText, but each piece is wrapped with breakText. A
        // null paint, null text or width of 0 or less returns null.
        if(tp == null || str == null || printWidth <= 0){
            return null;
        }

        if(str.contains("\n")){
            StringBuilder stringBuilder = new StringBuilder();
            String[] strArr = str.split("\n");
            int index = 0;
            for(String text : strArr){
                index++;
                text = handleArrangeText(tp, text, printWidth);
                stringBuilder.append(text);
                if(strArr.length != index){
                    stringBuilder.append("\n");
                }
            }
            return stringBuilder.toString();
        }else{
            return handleArrangeText(tp, str, printWidth);
        }
    }

    /**
     * 将给定的字符串，分解为宽度不超过指定宽度的字符串数组
     *
     * @param tp 文本画笔
     * @param str 给定的字符串
     * @param printWidth 指定宽度，单位像素px
     *
     * @return 分解后的文本
     */
    private static String handleArrangeText(TextPaint tp, String str, float printWidth){
        char[] chArr = str.toCharArray();
        StringBuilder sb = new StringBuilder();
        int number = 0;
        int length = 0;
        while (length != chArr.length){
            // breakText returns how many leading chars fit in printWidth; at least one char is
            // taken so the text always advances. Each full chunk is
            // followed by a newline, and the rest is processed again. An empty string skips the
            // loop and yields "". For a non-empty string the loop condition stays true, so the
            // loop ends only through the break.
            number = Math.max(1, tp.breakText(str, true, printWidth, null));
            // 若新的文本未超过限定宽度，则添加至已打印文本，程序结束
            if(str.length() <= number){
                sb.append(str);
                break;
            }else{
                // Example: if 5 chars fit, "abcdefghijkl" becomes "abcde\nfghij\nkl".
                sb.append(str.substring(0, number));
                sb.append("\n");
                str = str.substring(number);
            }
        }

        return sb.toString();
    }

    /**
     * 按指定的顶部和底部行数裁剪图片
     *
     * @param originBitmap 原始图片流
     * @param topLine      顶部裁剪的行数
     * @param buttomLine   底部裁剪的行数
     *
     * @return 裁剪后的图片流
     */
    private static Bitmap deleteMarginSpace(Bitmap originBitmap, int topLine, int buttomLine) {
        // Removes topLine rows from the top and buttomLine rows from the bottom: 100 rows with 3
        // and 2 keep rows 3 to 97, 95 rows in total. Bitmap.createBitmap throws if the result
        // would be empty or out of bounds.
        if (originBitmap == null) {
            return null;
        }
        int newHeight = originBitmap.getHeight() - topLine - buttomLine;
        return Bitmap.createBitmap(originBitmap, 0, topLine,
                originBitmap.getWidth(), newHeight);
    }

    /**
     * 去除图片上下的空白
     *
     * @param originBitmap  原始图片流
     *
     * @return 去除空白后的图片流
     */
    private static Bitmap deleteMarginSpace(Bitmap originBitmap) {
        // A row counts as blank only if every pixel is 0, which means fully transparent; opaque
        // white is not 0, so white rows are kept as content. A fully transparent bitmap is
        // returned unchanged.
        if (originBitmap == null) {
            return null;
        }
        // 源位图宽度
        int bitmapWidth = originBitmap.getWidth();
        // 源位图高度
        int bitmapHeight = originBitmap.getHeight();

        // 记录顶部空白行数量
        int topSpaceRow = 0;
        // 记录底部空白行数量
        int bottomSpaceRow = 0;

        /*
         * 行优先遍历
         */

        // 顶部空格超出行数标记
        boolean topSpaceOverFlow = false;
        // 遍历每一行
        for (int i = 0; i < bitmapHeight; i++){
            // 遍历每一列
            for (int j = 0; j < bitmapWidth; j++){
                // Each pixel is read with its own getPixel call, so the cost grows with width x
                // height.
                int color = originBitmap.getPixel(j, i);
                // 当到达有非0值的行时退出遍历
                if(color != 0){
                    // 退出顶部空格遍历
                    topSpaceOverFlow = true;
                    break;
                }
            }
            if(!topSpaceOverFlow){
                // 此处行，像素点全为0，即全透明，顶部空格数量加一
                topSpaceRow++;
            }else {
                // 已经到达有像素点信息的行，顶部空格数量读取结束
                break;
            }
        }

        // 当前顶部空格超出行数为有像素点行
        // 当前顶部空格超出行数等于图像总高度，停止查询底部空格
        if (topSpaceRow != bitmapHeight) {

            // 底部空格超出行数标记
            boolean bottomSpaceOverFlow = false;
            // 遍历每一行
            for (int i = bitmapHeight - 1; i > 0; i--){
                // 遍历每一列
                for (int j = 0; j < bitmapWidth; j++){
                    // The bottom scan stops above row 0; that row always holds content here,
                    // because the top scan already found a non-blank row.
                    int color = originBitmap.getPixel(j, i);
                    // 当到达有非0值的行时退出遍历
                    if(color != 0){
                        // 退出底部空格遍历
                        bottomSpaceOverFlow = true;
                        break;
                    }
                }
                if(!bottomSpaceOverFlow){
                    // 此处行，像素点全为0，即全透明，底部空格数量加一
                    bottomSpaceRow++;
                }else {
                    // 已经到达有像素点信息的行，底部空格数量读取结束
                    break;
                }
            }

            return Bitmap.createBitmap(originBitmap, 0, topSpaceRow,
                    originBitmap.getWidth(), originBitmap.getHeight() - topSpaceRow - bottomSpaceRow);
        }else {
            return originBitmap;
        }
    }

    /**
     * 为图片设置向上的外边距
     *
     * @param bitmap source image，原始图片流
     * @param topMargin top side margin 上端外边距像素值
     *
     * @return new image，新的带外边距的图片
     */
    private static Bitmap setBitmapTopMargin(Bitmap bitmap, int topMargin){
        // White rows are added above the image. A topMargin of 0 makes the second
        // Bitmap.createBitmap call throw, since it asks for a bitmap of height 0.
        if(bitmap == null){
            return null;
        }

        int bitmapWidth = bitmap.getWidth();
        Bitmap resultBitmap = Bitmap.createBitmap(bitmapWidth, bitmap.getHeight() + topMargin, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);

        Bitmap topSpace = Bitmap.createBitmap(bitmapWidth, topMargin, Bitmap.Config.ARGB_8888);
        topSpace.eraseColor(Color.WHITE);
        canvas.drawBitmap(topSpace, 0, 0, null);
        canvas.drawBitmap(bitmap, 0, topSpace.getHeight(), null);

        return resultBitmap;
    }

    /**
     * 将图片设置为斜体
     *
     * @param bitmap 源图像
     *
     * @return 倾斜后的图片
     */
    public static Bitmap setBitmapItalic(Bitmap bitmap) {
        // setSkew(-0.2, 0) maps x to x - 0.2 * y, so lower rows shift left, and createBitmap
        // widens the output to hold the slanted shape. A 384x50 strip becomes about 394 wide;
        // scaling both axes by 384 / 394 brings the width back to about 384 and the height to
        // about 49.
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.setSkew(-0.2f, 0.f);
        Bitmap skewBitmap = Bitmap.createBitmap(
                bitmap,                          // 倾斜的原图
                0,                               // x起始坐标
                0,                               // y起始坐标
                bitmap.getWidth(),               // 宽度
                bitmap.getHeight(),              // 高度
                matrix,                          // 倾斜矩阵
                true                             // 是否对原图片过滤，决定是否显示锯齿
        );

        Matrix matrix_zoom = new Matrix();
        float scale = ((float) bitmap.getWidth() / skewBitmap.getWidth());
        matrix_zoom.postScale(scale,scale);

        skewBitmap =  Bitmap.createBitmap(
                skewBitmap,                          // 缩放的原图
                0,                               // x起始坐标
                0,                               // y起始坐标
                skewBitmap.getWidth(),               // 宽度
                skewBitmap.getHeight(),              // 高度
                matrix_zoom,                          // 缩放矩阵，含缩放比例
                true                             // 是否对原图片过滤，决定是否显示锯齿
        );

        return skewBitmap ;
    }

}
