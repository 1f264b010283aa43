/*
 * Builds an image editor: an optional scrolling toolbar, a status line, a zoomable canvas and a
 * row of zoom buttons. Tool buttons set the mode that the status line describes, while edit
 * buttons call the shared RasterEdits object and then reset the view. The canvas paints the bitmap
 * with the current edit state and turns touches into points scaled to the source bitmap. On finger
 * lift it commits a crop, a markup overlay or a text item to RasterEdits. Touch mapping depends on
 * a prior onDraw, which stores the offsets and inverse matrix that coordinate mapping reads.
 */
package com.alnonia.office;

import static com.alnonia.office.UiLanguage.tr;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

final class RasterWorkspace extends LinearLayout {
    enum Tool { PAN, CROP, PEN, HIGHLIGHT, BOX, TEXT }

    private final MainActivity activity;
    private final Bitmap bitmap;
    private final RasterEdits edits;
    private final Art art;
    private final TextView status;
    private Tool tool = Tool.PAN;
    /**
     * Colour given to every new overlay; colors() replaces it, and the default equals the first
     * entry in that picker.
     */
    private int ink = 0xFFF23E4C;

    /**
     * With thumbnail set there is no toolbar, so only zoom and pan are left. With markup set, Crop,
     * Mirror and colour correction are left out.
     */
    RasterWorkspace(MainActivity activity, Bitmap source, RasterEdits edits, boolean markup, boolean thumbnail, String name) {
        super(activity); this.activity = activity; this.bitmap = source; this.edits = edits;
        art = new Art(name); setOrientation(VERTICAL); setBackgroundColor(0xFF272C34);
        EditorChrome chrome = new EditorChrome(activity, 0xFF2255EE);
        if (!thumbnail) {
            HorizontalScrollView scroll = new HorizontalScrollView(activity);
            LinearLayout toolbar = activity.row(); toolbar.setBackgroundColor(0xFFEEF2F8);
            add(toolbar, chrome, tr("Geser"), () -> tool(Tool.PAN));
            if (!markup) add(toolbar, chrome, "Crop", () -> tool(Tool.CROP));
            add(toolbar, chrome, tr("Kuas"), () -> tool(Tool.PEN));
            add(toolbar, chrome, tr("Sorot"), () -> tool(Tool.HIGHLIGHT));
            add(toolbar, chrome, tr("Kotak"), () -> tool(Tool.BOX));
            add(toolbar, chrome, tr("Teks"), () -> tool(Tool.TEXT));
            add(toolbar, chrome, tr("Warna"), this::colors);
            // Rotating can swap the output width and height, so fit() clears zoom and pan rather
            // than keeping offsets meant for the old shape.
            add(toolbar, chrome, tr("Putar 90°"), () -> { edits.rotate(); art.fit(); });
            if (!markup) add(toolbar, chrome, tr("Cermin"), () -> { edits.flip(); art.fit(); });
            if (!markup) add(toolbar, chrome, tr("Koreksi warna"), this::tone);
            add(toolbar, chrome, "Undo", () -> { edits.undo(); art.fit(); });
            scroll.addView(toolbar); addView(scroll);
        }
        status = activity.label(name, 12, 0xFFF3F6FC, false); status.setPadding(activity.d(10), activity.d(5), activity.d(8), activity.d(5));
        addView(status); addView(art, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout zoom = activity.row(); zoom.setPadding(activity.d(4), activity.d(3), activity.d(4), activity.d(4));
        activity.weighted(zoom, chrome.button("−", false, () -> art.zoom(.8f, art.getWidth() / 2f, art.getHeight() / 2f)));
        activity.weighted(zoom, chrome.button(tr("Utuh"), false, art::fit));
        activity.weighted(zoom, chrome.button(tr("Lebar"), false, art::width));
        activity.weighted(zoom, chrome.button("100%", false, art::actual));
        activity.weighted(zoom, chrome.button("+", false, () -> art.zoom(1.25f, art.getWidth() / 2f, art.getHeight() / 2f)));
        addView(zoom);
    }

    private void add(LinearLayout bar, EditorChrome chrome, String text, Runnable action) { bar.addView(chrome.button(text, false, action)); }
    /**
     * Only sets the mode read by onTouchEvent and overlay(), and shows a hint for it in the status
     * line.
     */
    private void tool(Tool picked) {
        tool = picked;
        status.setText(switch (tool) {
            case PAN -> tr("Geser dengan satu jari · Cubit untuk zoom");
            case CROP -> tr("Tarik kotak pada bagian yang ingin dipertahankan");
            case PEN -> tr("Gambarkan garis pada kanvas");
            case HIGHLIGHT -> tr("Tarik untuk menyorot area");
            case BOX -> tr("Tarik untuk membuat kotak");
            case TEXT -> tr("Ketuk lokasi untuk menambahkan teks");
        });
    }

    private void colors() {
        String[] names = {tr("Merah"), tr("Kuning"), tr("Sian"), tr("Hijau"), tr("Putih"), tr("Hitam")};
        AlertDialog.Builder picker = new AlertDialog.Builder(activity).setTitle(tr("Warna alat"));
        int[] colors = {0xFFF23E4C, 0xFFFFE12D, 0xFF02BFEF, 0xFF19B35A, 0xFFFFFFFF, 0xFF101C30};
        picker.setItems(names, (dialog, index) -> ink = colors[index]).show();
    }

    private SeekBar slider(LinearLayout parent, String text, int max, int value) {
        parent.addView(activity.label(text, 13, 0xFF0B1B37, true));
        SeekBar bar = new SeekBar(activity); bar.setMax(max); bar.setProgress(value); parent.addView(bar); return bar;
    }

    private void tone() {
        LinearLayout panel = activity.col();
        panel.setPadding(activity.d(14), activity.d(10), activity.d(14), activity.d(7));
        RasterEdits.State current = edits.state;
        // Each slider maps a stored value onto a non-negative range: brightness -80..80 becomes
        // 0..160, contrast 0.5..2.0 becomes 0..150 (1.0 gives 50), and saturation 0..2 becomes
        // 0..200; the Apply handler reverses these mappings.
        SeekBar light = slider(panel, tr("Kecerahan"), 160, Math.round(current.light() + 80));
        SeekBar contrast = slider(panel, tr("Kontras"), 150, Math.round(current.contrast() * 100 - 50));
        SeekBar saturation = slider(panel, tr("Saturasi"), 200, Math.round(current.saturation() * 100));
        new AlertDialog.Builder(activity).setTitle(tr("Koreksi warna")).setView(panel)
                .setNegativeButton(tr("Batal"), null)
                .setNeutralButton("Reset", (dialog, index) -> { edits.tone(0, 1, 1); art.invalidate(); })
                .setPositiveButton(tr("Terapkan"), (dialog, index) -> {
                    edits.tone(light.getProgress() - 80, (contrast.getProgress() + 50) / 100f, saturation.getProgress() / 100f);
                    art.invalidate(); }).show();
    }

    private final class Art extends View {
        /**
         * trace holds alternating x, y pairs scaled to the source bitmap: two entries for a tap,
         * four corners for box and crop, a growing path for pen and highlight.
         */
        Matrix inverse = new Matrix(); ArrayList<Float> trace = new ArrayList<>();
        /**
         * scale multiplies the fit scale and x, y pan from the centred position; render, left and
         * top are recomputed in onDraw and read by coord().
         */
        float scale = 1, x, y, left, top, render, lastX, lastY; boolean drag;
        boolean multi;
        final ScaleGestureDetector pinch;
        Art(String name) {
            super(activity); setBackgroundColor(0xFF171B21); setContentDescription(tr("Kanvas · ") + name);
            pinch = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener(){
                @Override public boolean onScale(ScaleGestureDetector detector) {
                    zoom(detector.getScaleFactor(),detector.getFocusX(),detector.getFocusY()); return true;
                }
            }); pinch.setQuickScaleEnabled(false);
        }
        void fit(){scale=1;y=x=0;invalidate();}
        /**
         * Fit scale with a 4% margin: a 1000x800 view and a 2000x1000 image give min(0.5, 0.8) *
         * 0.96 = 0.48.
         */
        private float base(int w,int h){return Math.min((float)getWidth()/w,(float)getHeight()/h)*.96f;}
        /**
         * Makes render equal target; for a 1000x800 view and 1000x2000 image, base is 0.384 and
         * target 0.96, so scale is 2.5; the 1920-pixel height overflows by 1120, and y = 560 plus
         * a margin brings the top edge into view.
         */
        void width(){int[]size=RasterEdits.size(edits.state,bitmap.getWidth(),bitmap.getHeight());if(getWidth()<=0||getHeight()<=0)return;float target=getWidth()*.96f/size[0];scale=target/base(size[0],size[1]);x=0;y=Math.max(0,target*size[1]-getHeight())/2+activity.d(5);invalidate();}
        /**
         * Makes render exactly 1, so one output pixel covers one view pixel.
         */
        void actual(){int[]size=RasterEdits.size(edits.state,bitmap.getWidth(),bitmap.getHeight());if(getWidth()<=0||getHeight()<=0)return;scale=1/base(size[0],size[1]);x=y=0;invalidate();}
        /**
         * Clamps scale to 0.32..24 and shifts the pan so the point under (px, py) stays fixed;
         * zooming 2x at the centre with x = 10 gives x = 20.
         */
        void zoom(float factor,float px,float py){float old=scale;scale=Math.max(.32f,Math.min(24f,scale*factor));x=px-getWidth()/2f-(px-getWidth()/2f-x)*scale/old;y=py-getHeight()/2f-(py-getHeight()/2f-y)*scale/old;invalidate();}
        /**
         * Draws in output-image units after translating and scaling, so borders use 1/render for a
         * constant one-pixel look. Its inverse is stored for coord(), and concat(full) lets the
         * crop selection, kept in source fractions, be drawn in source pixels.
         */
        @Override protected void onDraw(Canvas view){super.onDraw(view);RasterEdits.State state=edits.state;int sw=bitmap.getWidth(),sh=bitmap.getHeight();int[]size=RasterEdits.size(state,sw,sh);render=scale*base(size[0],size[1]);if(render<=0)return;left=(getWidth()-size[0]*render)/2+x;top=(getHeight()-size[1]*render)/2+y;Matrix full=RasterEdits.transform(state,sw,sh);full.invert(inverse);view.save();view.translate(left,top);view.scale(render,render);view.clipRect(0,0,size[0],size[1]);RasterEdits.Overlay live=overlay();view.drawColor(0xFF3B424D);RasterEdits.paint(view,bitmap,state,live);Paint border=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);border.setColor(0xFFA8B5C4);border.setStrokeWidth(1/render);border.setStyle(Paint.Style.STROKE);view.drawRect(0,0,size[0],size[1],border);if(tool==Tool.CROP&&trace.size()>=4){view.concat(full);Paint line=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);line.setColor(0xFF51DBFF);line.setStyle(Paint.Style.STROKE);line.setStrokeWidth(3/render);RectF selected=selection();view.drawRect(selected.left*sw,selected.top*sh,selected.right*sw,selected.bottom*sh,line);}view.restore();}
        /**
         * Sorts the two stored corners, so dragging in any direction yields a rectangle with left
         * <= right and top <= bottom.
         */
        private RectF selection(){return new RectF(Math.min(trace.get(0),trace.get(2)),Math.min(trace.get(1),trace.get(3)),Math.max(trace.get(0),trace.get(2)),Math.max(trace.get(1),trace.get(3)));}
        /**
         * Produces a live preview only for pen, highlight and box, and only once the trace has
         * points; copying into an array detaches it from trace.
         */
        private RasterEdits.Overlay overlay(){RasterEdits.Mark mark=switch(tool){case PEN->RasterEdits.Mark.PEN;case HIGHLIGHT->RasterEdits.Mark.HIGHLIGHT;case BOX->RasterEdits.Mark.BOX;default->null;};if(mark==null||trace.isEmpty())return null;float[]points=new float[trace.size()];for(int i=0;i<points.length;i++)points[i]=trace.get(i);return new RasterEdits.Overlay(mark,points,ink,"");}
        /**
         * View pixel to output unit, then through the inverse edit transform to source pixels,
         * then divided by bitmap size, giving 0..1 inside the source.
         */
        private float[]coord(float px,float py){float[]point={(px-left)/render,(py-top)/render};inverse.mapPoints(point);point[0]/=bitmap.getWidth();point[1]/=bitmap.getHeight();return point;}
        /**
         * Input is limited to 140 characters and trimmed; blank text adds nothing, and the overlay
         * stores the tapped point.
         */
        private void text(float[]at){EditText input=new EditText(activity);input.setSingleLine(true);input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140)});new AlertDialog.Builder(activity).setTitle(tr("Tambah teks")).setView(input).setNegativeButton(tr("Batal"),null).setPositiveButton(tr("Tambah"),(d,i)->{String value=input.getText().toString().trim();if(!value.isEmpty()){edits.add(new RasterEdits.Overlay(RasterEdits.Mark.TEXT,at,ink,value));invalidate();}}).show();}
        /**
         * Ignores touches until a draw has set render. A second finger discards the trace for the
         * rest of the gesture. A drag starts anywhere for pan but only inside the crop for other
         * tools, and moves are clamped into it. Box and crop keep four entries and update the far
         * corner, while paths stop at 3600 floats (1800 points). On lift, crop commits and refits,
         * text uses the first point, and other tools add the overlay.
         */
        @Override public boolean onTouchEvent(MotionEvent event){int action=event.getActionMasked();if(render<=0)return false;if(action==MotionEvent.ACTION_DOWN){multi=false;trace.clear();}if(event.getPointerCount()>1){multi=true;trace.clear();invalidate();}pinch.onTouchEvent(event);if(multi)return true;float px=event.getX(),py=event.getY();float[]mapped=coord(px,py);RectF crop=edits.state.crop();if(action==MotionEvent.ACTION_DOWN){drag=tool==Tool.PAN||crop.contains(mapped[0],mapped[1]);lastX=px;lastY=py;if(drag&&tool!=Tool.PAN){trace.add(mapped[0]);trace.add(mapped[1]);}return true;}if(action==MotionEvent.ACTION_MOVE&&drag){if(tool==Tool.PAN){x+=px-lastX;y+=py-lastY;lastX=px;lastY=py;}else{mapped[0]=Math.max(crop.left,Math.min(crop.right,mapped[0]));mapped[1]=Math.max(crop.top,Math.min(crop.bottom,mapped[1]));if((tool==Tool.BOX||tool==Tool.CROP)&&trace.size()==4){trace.set(2,mapped[0]);trace.set(3,mapped[1]);}else if(trace.size()<3600){trace.add(mapped[0]);trace.add(mapped[1]);}}invalidate();return true;}if(action==MotionEvent.ACTION_UP){if(drag){if(tool==Tool.CROP&&trace.size()>=4){edits.crop(selection());fit();}else if(tool==Tool.TEXT&&trace.size()>=2)text(new float[]{trace.get(0),trace.get(1)});else{RasterEdits.Overlay mark=overlay();if(mark!=null)edits.add(mark);}}trace.clear();drag=false;performClick();invalidate();}else if(action==MotionEvent.ACTION_CANCEL){drag=false;trace.clear();invalidate();}return true;}
        /**
         * Always reports the click as handled after running the base behaviour.
         */
        @Override public boolean performClick(){super.performClick();return true;}
    }
}
