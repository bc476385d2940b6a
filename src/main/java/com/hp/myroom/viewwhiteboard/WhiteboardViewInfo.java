/*
 * Shows the room's current content item either as an image or blank whiteboard in a custom
 * ImageView, with annotations and laser pointers painted over it, or as compressed rich-text notes
 * in a WebView. updateWhiteboard picks the mode from the item's content type, clears the
 * annotations and then pulls the item's subitems through onContentSubitemsDownloaded. The add,
 * modify and delete callbacks keep the AnnotationList in step, and a z-order subitem reorders it.
 * Each onDraw recomputes the letterbox geometry fields that every draw helper reads, so those
 * helpers only give correct positions during a draw.
 */
package com.hp.myroom.viewwhiteboard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.hp.myroom.DBData;
import com.hp.myroom.DBItem;
import com.hp.myroom.DBSubItem;
import com.hp.myroom.Person;
import com.hp.myroom.QObjMsg;
import com.hp.myroom.R;
import com.hp.myroom.RoomActivity;
import com.hp.myroom.RoomClient;
import com.hp.myroom.RoomClient.CONTENT_TYPE;
import com.hp.myroom.Vroom;
import com.hp.myroom.preferences.StyleManager;
import com.hp.myroom.util.Logmr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class WhiteboardViewInfo extends RoomActivity.ViewInfo {
	/**
	 * Annotation type codes, read as the byte after the cid in readAnnotation and dispatched in
	 * drawAnnotation; AT_NONE and any unlisted code draw nothing.
	 */
	public static final int AT_NONE = 0;
	public static final int AT_PENCIL = 1;
	public static final int AT_HILITE = 2;
	public static final int AT_LINE = 3;
	public static final int AT_CIRCLE = 4;
	public static final int AT_SQUARE = 5;
	public static final int AT_TEXT = 6;
	public static final int AT_CIRCLE_FILLED = 7; // filled circle
	public static final int AT_SQUARE_FILLED = 8; // filled square
	public static final int AT_IMAGE = 9; // paste image
	public static final int AT_CALLIGRAPHY = 10; // draw calligraphy 
	
	WebView webView;
	/**
	 * -1 means no zoom has been captured yet; adjustWebViewState applies only positive values and
	 * onSaveInstanceState skips the negative sentinel.
	 */
	float webViewScale = -1;
	int webViewScrollPosition = 0;
	ImageView imageView;
	int screenW;
	int screenH;
	/**
	 * Item whose subitems are accepted; onAddContentSubItem ignores subitems of any other item,
	 * and null disables annotation intake.
	 */
	DBItem currentItem = null;
	Vroom vroom;

	/**
	 * One parsed annotation subitem; readAnnotation fills the public fields, and pixmap is decoded
	 * lazily for image annotations.
	 */
	public class Annotation {
		public UUID cid;
		public UUID dataid;
		public int b = 0, g = 0, r = 0;
		public int a;
		public int type = 0;
		/**
		 * Coordinates in thousandths of the scaled image, so 0..1000 spans its full width or
		 * height; values are signed 16-bit, so larger ones land outside the image.
		 */
		public LinkedList<Point> points = new LinkedList<Point>();
		public double rotationAngle;
		public double horizontalScaleFactor;
		public double currentStepScaleFactor;
		public String transformStr;
		public double fontPointSize;
		public String fontFamily;
		public String fontWeight;
		public String fontStyle;
		public String txt;
		Bitmap pixmap = null;

		public Annotation() {
		}
	}

	/**
	 * Ordered annotation list whose iteration order is the paint order, so later entries are drawn
	 * on top.
	 */
	public static class AnnotationList implements Iterable<Annotation> {
		private LinkedList<Annotation> _annotations = new LinkedList<Annotation>();

		public AnnotationList() {

		}

		public void add(Annotation a) {
			_annotations.add(a);
		}

		/**
		 * Rebuilds the list in idList order, skipping ids with no annotation, then inserts each
		 * annotation missing from idList at the front so it paints underneath. Example: [A,B,C]
		 * sorted by [C,A] gives [C,A], then B goes to the front, giving [B,C,A]. With an empty
		 * idList, every entry is pushed to the front in turn, so the list is reversed.
		 */
		public void sort(LinkedList<UUID> idList) {
			LinkedList<Annotation> newList = new LinkedList<Annotation>();
			for (UUID id : idList) {
				Annotation a = getAnnotation(id);
				if (a != null) {
					newList.add(a);
				}
			}
			//now add any new if any
			for (Annotation a:_annotations){
				Annotation aFound = getAnnotation(newList,a.cid);
				if (aFound == null){
					newList.add(0,a);
				}
			}
			_annotations = newList;
		}
		
		/**
		 * Linear scan returning the first annotation whose cid matches, or null.
		 */
		private static Annotation getAnnotation(LinkedList<Annotation> annotations, UUID cid) {
			// TODO more effective and use binary search
			for (Annotation a : annotations) {
				if (a.cid.equals(cid)) {
					return a;
				}
			}
			return null;
		}

		public Annotation getAnnotation(UUID cid) {
			return getAnnotation(_annotations, cid);
		}

		/**
		 * Removes only the first match and reports whether one was found, so callers can skip a
		 * repaint.
		 */
		public boolean removeByCid(UUID subItemID) {
			boolean result = false;
			for (Iterator<Annotation> it = _annotations.iterator(); it.hasNext();) {
				Annotation a = it.next();
				if (a.cid.equals(subItemID)) {
					it.remove();
					result = true;
					break;
				}
			}
			return result;
		}

		public void clear() {
			_annotations.clear();
		}

		@Override
		public Iterator<Annotation> iterator() {
			return _annotations.iterator();
		}

	}

	private AnnotationList annotations = new AnnotationList();

	/**
	 * One Paint shared by all draw helpers; each helper sets color and style itself, but settings
	 * such as anti-aliasing turned on by drawCircleFilled stay on for later draws.
	 */
	Paint paint = new Paint();

	/**
	 * Lasers added by onLaserPointer; the same objects are redrawn on every pass using their
	 * current fields.
	 */
	private LinkedList<Person.Laser> lasers = new LinkedList<Person.Laser>();

	/**
	 * Letterbox geometry, overwritten on each onDraw; these defaults apply only before the first
	 * draw.
	 */
	int scaledWidth = 200;
	int scaledHeight = 200;
	int imagePosX = 0;
	int imagePosY = 0;
	int bitmapWidth = 0;
	int bitmapHeight = 0;
	/**
	 * Screen pixels per bitmap pixel, used to place laser coordinates given in bitmap pixels.
	 */
	float ratioX = 1;
	float ratioY = 1;

	/**
	 * Field initializers run after the superclass constructor, which is what lets this one use
	 * _ra.
	 */
	Bitmap arrow_bitmap = BitmapFactory.decodeResource(_ra.getResources(),
			R.drawable.arrow_cursor);

	/**
	 * Counts consecutive out-of-memory failures while building the whiteboard bitmap, allowing
	 * only one retry after clearing the cache.
	 */
	private int clearCacheCount = 0;
	private static final String WHTBOARD_STATE_SCALE = "ViewWB_Scale";
	private static final String WHTBOARD_STATE_SCROLLY = "ViewWB_ScrollY";

	/**
	 * Measures the display, adds a centered ImageView showing a placeholder logo, adds a hidden
	 * WebView for notes, and then renders the room's current content item if there is one.
	 */
	private WhiteboardViewInfo(RoomActivity ra, RoomActivity.ViewType type, View view) {
		super(ra, type, view, StyleManager.getCurrentStyle(ra).getIconSet().resContent);
		vroom = ra._vroom;

		// the layout used to contain the view
		RelativeLayout relLayout = (RelativeLayout) view;

		// we need the width of the surface
		final Point size = new Point();
		@SuppressWarnings("deprecation")
		Display display = ra.getWindowManager().getDefaultDisplay();
		display.getSize(size);
		screenW = size.x;
		screenH = size.y;

		buildImageView(ra);

		relLayout.addView(imageView);
		// addView has already given the ImageView RelativeLayout params, which is why this cast
		// and the added centering rule work.
		RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		imgParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		imageView.setLayoutParams(imgParams);
		Bitmap bm = BitmapFactory.decodeResource(ra.getResources(),R.drawable.myroom256);
		imageView.setImageBitmap(bm);

		webView = new WebView(ra);

		// and the webview
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f);
		params.setMargins(10 + 10, 10 + 10, 10, 10);
		webView.setLayoutParams(params);
		// Software rendering layer for the notes page.
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		webView.getSettings().setTextZoom(140);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setBackgroundColor(0xfffffddd);

		webView.setVisibility(WebView.GONE);

		// After each page load, the saved zoom and scroll are reapplied 5 ms later, because a
		// freshly loaded page starts at its default position.
		webView.setWebViewClient(new WebViewClient() {
			// WebView on pageFinished
			public void onPageFinished(WebView view, String url) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						adjustWebViewState();
					}
				}, 5);
			}
		});
		relLayout.addView(webView);

		UUID curItem = ra._vroom.getCurrentContentItem();
		if (curItem != null && curItem != ra._vroom.emptyUUID) {
			DBItem dbitem = ra._vroom.getItem(curItem);
			if (dbitem != null) {
				updateWhiteboard(dbitem);
			}
		}
	}

	/**
	 * Creates the RelativeLayout root that fills its parent and builds the view info around it.
	 */
	public static WhiteboardViewInfo buildWhiteBoardView(RoomActivity ra, int orientation) {
		RelativeLayout v = new RelativeLayout(ra);

		// params for the linear layout
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f);
		v.setLayoutParams(params);

		return new WhiteboardViewInfo(ra, RoomActivity.ViewType.WHITEBOARD, v);

	}

	/**
	 * The anonymous ImageView paints the bitmap through super.onDraw and then overlays annotations
	 * and lasers using geometry computed for that pass.
	 */
	private void buildImageView(RoomActivity ra) {

		this.imageView = new ImageView(ra) {
			@Override
			public void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				// draw the white board
				int w = imageView.getWidth();
				int h = imageView.getHeight();
				double bmAW = bitmapWidth;
				double bmAH = bitmapHeight;

				// Fits the bitmap's aspect ratio into the view, centered. Example: a 1024x768
				// bitmap (1.33) in a 1000x1000 view (1.0) gives scaleH = 1.0/1.33*1000 = 750 and
				// posY = (1000-750)/2 = 125, while scaleW stays 0 and becomes w = 1000. Both
				// ratios come to about 0.977.
				double bmAR = bmAW / bmAH;
				double portAR = (double) w / h;
				double scaleW = 0;
				double scaleH = 0;
				double posX = 0;
				double posY = 0;

				if (bmAR > portAR) {
					scaleH = portAR / bmAR * h;
				} else {
					scaleW = bmAR / portAR * w;
				}

				if (bmAR > portAR) {
					posY = (h - scaleH) / 2;
				} else {
					posX = (w - scaleW) / 2;
				}

				if (scaleW == 0) {
					scaleW = w;
				}
				if (scaleH == 0) {
					scaleH = h;
				}
				imagePosX = (int) posX;
				imagePosY = (int) posY;
				scaledWidth = (int) scaleW;
				scaledHeight = (int) scaleH;
				ratioX = (float) scaledWidth / (float) bitmapWidth;
				ratioY = (float) scaledHeight / (float) bitmapHeight;

				// Annotations are drawn in list order, then lasers over them.
				for (Annotation a : annotations) {
					drawAnnotation(canvas, a);
				}
				for (Person.Laser l : lasers) {
					drawLaser(canvas, l);
				}
			}
		};

	}

	/**
	 * Maps a per-thousand point onto the view. Example: (500,250) with scaled size 1000x750 and
	 * offset (0,125) gives x = 500+0+2 = 502 and y = 187+125+2 = 314, the 2 being a fixed inset.
	 */
	private Point percentToSurface(Point _pt) {
		int ax = _pt.x;
		int ay = _pt.y;
		float percentW = ax / 1000.0f;
		float percentH = ay / 1000.0f;
		int mx = (int) (scaledWidth * percentW);
		int my = (int) (scaledHeight * percentH);
		mx += imagePosX + 2;
		my += imagePosY + 2;
		Point pOnSurface = new Point(mx, my);
		return pOnSurface;
	}

	/**
	 * Laser coordinates are bitmap pixels scaled by ratioX and ratioY, unlike annotations. A
	 * coordinate below 1 hides the laser. Type 1 draws a red dot, 2 an arrow, and 3 text with an
	 * optional bitmap and an arrow; other types draw nothing.
	 */
	private void drawLaser(Canvas _canvas, Person.Laser _laser) {
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(2);
		int mx = _laser.x;
		int my = _laser.y;
		if (mx >= 1 && my >= 1) {
			mx = (int) (mx * ratioX);
			my = (int) (my * ratioY);
			mx += imagePosX;
			my += imagePosY;
			if (_laser.type == 1) {
				RectF oval = new RectF(mx - 10, my - 12, mx + 12, my + 12);
				_canvas.drawOval(oval, paint);
			}
			if (_laser.type == 2) {
				_canvas.drawBitmap(arrow_bitmap, mx - 2, my, paint);
			}
			if (_laser.type == 3) {
				_canvas.drawText(_laser.text, mx + 22, my + 20, paint);
				if (_laser.bitmap != null) {
					_canvas.drawBitmap(_laser.bitmap, mx + 22, my + 40, paint);
				}
				_canvas.drawBitmap(arrow_bitmap, mx - 2, my, paint);
			}

		}
	}

	private void drawAnnotation(Canvas _canvas, Annotation _a) {
		switch (_a.type) {
		case AT_PENCIL:
			drawPencil(_canvas, _a);
			break;
		case AT_HILITE:
			drawHilite(_canvas, _a);
			break;
		case AT_LINE:
			drawLine(_canvas, _a);
			break;
		case AT_CIRCLE:
			drawCircle(_canvas, _a);
			break;
		case AT_CIRCLE_FILLED:
			drawCircleFilled(_canvas, _a);
			break;	
		case AT_SQUARE:
			drawSquare(_canvas, _a);
			break;
		case AT_SQUARE_FILLED:
			drawFilledSquare(_canvas, _a);
			break;	
		case AT_TEXT:
			drawText(_canvas, _a);
			break;
		case AT_IMAGE:
			drawImage(_canvas, _a);
			break;
		case AT_CALLIGRAPHY:
			drawCalligraphy(_canvas, _a);
			break;	

		}
	}
	
	private static float manhattanLength(Point from, Point to) {
		float distance = Math.abs(to.x - from.x) + Math.abs(to.y - from.y);
		return distance;
	}

	/**
	 * Draws a filled ribbon imitating a flat pen nib: each point is split into a top point (+5,-5)
	 * and a bottom point (-5,+5). A small start shape is drawn at the first point, then a
	 * quadrilateral joins the previous pair to the current pair. Needs at least two points.
	 */
	void drawCalligraphy(Canvas canvas, Annotation a){		
		int pointCnt = a.points.size();
		if (pointCnt >= 2) {
			paint.setColor(Color.rgb(a.r, a.g, a.b));
			paint.setStyle(Paint.Style.FILL);
						
			Path path = new Path();
			Point lastTopPoint = new Point(0,0);
			Point lastBottomPoint = new Point(0,0);
				
			for(int i = 0; i < pointCnt; i++){
				Point pt = percentToSurface(a.points.get(i));
						
				Point topPoint = new Point(pt.x + 5, pt.y - 5);
				Point bottomPoint = new Point(pt.x - 5, pt.y + 5);
						
				//draw segments depending on the point frequency				
				boolean drawSegment = (manhattanLength(topPoint,lastTopPoint) > 5.0f || pointCnt < 10);
						
				//draw a segment connecting the current rectangle with	the previous one
				if(i != 0 && drawSegment){
					// Reset so that each quadrilateral is filled on its own rather than
					// accumulating into one path.
					path.reset();
					path.moveTo(lastTopPoint.x, lastTopPoint.y);
					path.lineTo(topPoint.x,topPoint.y);
					path.lineTo(bottomPoint.x, bottomPoint.y);
					path.lineTo(lastBottomPoint.x, lastBottomPoint.y);
					canvas.drawPath(path, paint);						
					lastTopPoint = topPoint;
					lastBottomPoint = bottomPoint;
				}
						
				if(i == 0){					
					path.moveTo(topPoint.x, topPoint.y);
					path.lineTo(topPoint.x + 5, topPoint.y);
					path.lineTo(bottomPoint.x, bottomPoint.y);						
					path.lineTo(bottomPoint.x + 5, bottomPoint.y);
					canvas.drawPath(path, paint);						
					lastTopPoint = topPoint;
					lastBottomPoint = bottomPoint;
				}					
			}				
		} 
	}
	
	/**
	 * Draws the points as one 2-pixel polyline in the annotation color.
	 */
	void drawCalligraphyOld(Canvas canvas, Annotation a){
		int pntCount = a.points.size();
		if (pntCount >= 2) {
			paint.setColor(Color.rgb(a.r, a.g, a.b));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			
			Path path = new Path();
			Point pt = percentToSurface(a.points.get(0));
			
			path.moveTo(pt.x, pt.y);
			for (int i = 1; i < pntCount; i++) {
				pt = percentToSurface(a.points.get(i));
				path.lineTo(pt.x, pt.y);
			}
			canvas.drawPath(path, paint);
		}
	}

	/**
	 * Fetches and decodes the image data on first draw; if it is not available yet, pixmap stays
	 * null and the fetch is retried on the next draw, or updateWhiteboardItem fills it when the
	 * data arrives. Decode errors are logged and the annotation is skipped.
	 */
	void drawImage(Canvas canvas, Annotation a) {
		if (a.pixmap == null) {
			try {
				DBData dbData = _ra._vroom.getData(a.dataid,
						CONTENT_TYPE.CT_IMAGE.ordinal(), 100);
				//check to see if we got the data
				if (dbData != null) {
					byte[] data = dbData.blob.array();
					a.pixmap = BitmapFactory.decodeByteArray(data, 0,
							data.length);
				}
			} catch (Exception e) {
				Logmr.e("AT_IMAGE", e.getMessage());
			}
		}

		if (a.pixmap != null) {
			
			// The first two points are opposite corners of the target rectangle, so image
			// annotations need at least two points.
			Point oriPt = a.points.get(0);

			Point pt = percentToSurface(oriPt);
					
			Point oriPt2 = a.points.get(1);
			
			Point pt2 = percentToSurface(oriPt2);
			
			int x = pt.x;
			int y = pt.y;
			int x2 = pt2.x;
			int y2 = pt2.y;
			// Swaps corners so the RectF has left <= right and top <= bottom, whichever way the
			// box was dragged.
			if(x2<x){
				x = pt2.x;x2 = pt.x;
			}
			if(y2<y){
				y = pt2.y;y2 = pt.y;
			}
			RectF dest = new RectF(x, y, x2, y2);

			// TODO draw rotated image
			canvas.drawBitmap(a.pixmap, null, dest, paint);

		}
	}

	/**
	 * Draws each newline-separated line with the baseline stepping by half the point size.
	 * Example: size 16 puts lines at y+8, y+16 and y+24.
	 */
	void drawString(Canvas canvas, Paint paint, String text, int x, int y, int pntSize) {
		String[] lines = text.split("\n");
		int yoff = pntSize / 2; // for line #1, leave half float padding
		for (int i = 0; i < lines.length; i++) {
			canvas.drawText(lines[i], x, y + yoff, paint);
			yoff += pntSize / 2; // leave half float padding for subsequent lines
		}

	}

	/**
	 * method to handle drawing text
	 * 
	 * @param _canvas
	 * @param _a
	 */
	public void drawText(Canvas _canvas, Annotation _a) {
		// check to see if it is enough
		if (_a.points.size() >= 1) {
			// Null or empty text draws nothing.
			if (_a.txt == null || _a.txt.length() < 1) {
				return;
			}

			// use the widget as a means to convert from HTML to plain text;
			// surrounding whitespace and newlines are trimmed
			EditText t = new EditText(_ra);
			t.setText(Html.fromHtml(_a.txt));
			String txt = t.getText().toString().trim();

			// The size is truncated to whole points, and anything below 1 counts as unset and
			// becomes 16.
			int pntSize = (int) _a.fontPointSize;
			if (pntSize < 1) {
				pntSize = 16;
			} // font size not set
			final int xOffset = 4; // constant offset for x
			final int yOffset = 2; // constant offset for y
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(pntSize);
			paint.setColor(Color.rgb(_a.r, _a.g, _a.b));
			// points[0] is placeholder for the points on surface
			Point pt = percentToSurface(_a.points.get(0));
			paint.setTextAlign(Paint.Align.LEFT);
			// Example: surface point (502,314) at size 16 puts the first baseline at (506, 324).
			drawString(_canvas, paint, txt, pt.x + xOffset, pt.y + yOffset, pntSize);
		}
	}

	/**
	 * method to handle drawing a hilite annotation
	 * 
	 * @param _canvas
	 * @param _a
	 */
	private void drawHilite(Canvas _canvas, Annotation _a) {
		// check to see if it is enough
		if (_a.points.size() >= 2) {
			// Alpha is set after setColor because Color.rgb yields an opaque color and would
			// override an earlier alpha.
			paint.setColor(Color.rgb(_a.r, _a.g, _a.b));
			paint.setStyle(Paint.Style.STROKE);
			paint.setAlpha(120); // make it transparent on the surface
			paint.setStrokeWidth(12);
			boolean first = true;
			Path path = new Path();
			for (Point point : _a.points) {
				Point pt = percentToSurface(point);
				if (first) {
					first = false;
					path.moveTo(pt.x, pt.y);
				} else {
					path.lineTo(pt.x, pt.y);
				}
			}
			_canvas.drawPath(path, paint);
			// Restores full opacity on the shared paint.
			paint.setAlpha(255);
		}
	}

	/**
	 * method to handle drawing a pencil annotation
	 * 
	 * @param _canvas
	 * @param _a
	 */
	public void drawPencil(Canvas _canvas, Annotation _a) {
		// check to see if it is enough
		if (_a.points.size() >= 2) {
			paint.setColor(Color.rgb(_a.r, _a.g, _a.b));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			boolean first = true;
			Path path = new Path();
			for (Point point : _a.points) {
				Point pt = percentToSurface(point);
				if (first) {
					first = false;
					path.moveTo(pt.x, pt.y);
				} else {
					path.lineTo(pt.x, pt.y);
				}
			}
			_canvas.drawPath(path, paint);
		}
	}

	/**
	 * handle drawing a circle
	 * 
	 * @param _canvas
	 * @param _a
	 */
	public void drawCircle(Canvas _canvas, Annotation _a) {
		// The two points are opposite corners of the oval's bounding box, normalized below so the
		// box is not inverted.
		if (_a.points.size() >= 2) {
			paint.setColor(Color.rgb(_a.r, _a.g, _a.b));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			Point pt = percentToSurface(_a.points.get(0));
			Point pt2 = percentToSurface(_a.points.get(1));
			int x = pt.x;
			int y = pt.y;
			int x2 = pt2.x;
			int y2 = pt2.y;
			if(x2<x){
				x = pt2.x;x2 = pt.x;
			}
			if(y2<y){
				y = pt2.y;y2 = pt.y;
			}
			RectF oval = new RectF(x, y, x2, y2);
			_canvas.drawOval(oval, paint);
		}
	}

	/**
	 * handle drawing a filled circle
	 * 
	 * @param _canvas
	 * @param _a
	 */
	public void drawCircleFilled(Canvas _canvas, Annotation _a) {
		// Like drawCircle but filled. It turns on anti-aliasing on the shared paint, which stays
		// on afterwards.
		if (_a.points.size() >= 2) {
			paint.setColor(Color.rgb(_a.r, _a.g, _a.b));
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(2);
			Point pt = percentToSurface(_a.points.get(0));
			Point pt2 = percentToSurface(_a.points.get(1));
			int x = pt.x;
			int y = pt.y;
			int x2 = pt2.x;
			int y2 = pt2.y;
			if(x2<x){
				x = pt2.x;x2 = pt.x;
			}
			if(y2<y){
				y = pt2.y;y2 = pt.y;
			}
			RectF oval = new RectF(x, y, x2, y2);
			paint.setAntiAlias(true);
			_canvas.drawOval(oval, paint);
		}
	}
	
	/**
	 * handle drawing a line
	 * 
	 * @param _canvas
	 * @param _a
	 */
	public void drawLine(Canvas _canvas, Annotation _a) {
		// Draws straight between the first two points without normalizing them.
		if (_a.points.size() >= 2) {
			paint.setColor(Color.rgb(_a.r, _a.g, _a.b));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			Point pt = percentToSurface(_a.points.get(0));
			Point pt2 = percentToSurface(_a.points.get(1));
			_canvas.drawLine(pt.x, pt.y, pt2.x, pt2.y, paint);
		}
	}

	/**
	 * handle drawing a square
	 * 
	 * @param _canvas
	 * @param _a
	 */
	public void drawSquare(Canvas _canvas, Annotation _a) {
		// Outlined rectangle from two opposite corners, normalized to left/top and right/bottom.
		if (_a.points.size() >= 2) {
			paint.setColor(Color.rgb(_a.r, _a.g, _a.b));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			Point pt = percentToSurface(_a.points.get(0));
			Point pt2 = percentToSurface(_a.points.get(1));
			
			int x = pt.x;
			int y = pt.y;
			int x2 = pt2.x;
			int y2 = pt2.y;
			if(x2<x){
				x = pt2.x;x2 = pt.x;
			}
			if(y2<y){
				y = pt2.y;y2 = pt.y;
			}
			_canvas.drawRect(x, y, x2, y2, paint);
		}
	}
	
	/**
	 * handle drawing a filled square
	 * 
	 * @param _canvas
	 * @param _a
	 */
	public void drawFilledSquare(Canvas _canvas, Annotation _a) {
		// Filled rectangle from two opposite corners, normalized the same way.
		if (_a.points.size() >= 2) {
			paint.setColor(Color.rgb(_a.r, _a.g, _a.b));
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(2);
			Point pt = percentToSurface(_a.points.get(0));
			Point pt2 = percentToSurface(_a.points.get(1));
			
			int x = pt.x;
			int y = pt.y;
			int x2 = pt2.x;
			int y2 = pt2.y;
			if(x2<x){
				x = pt2.x;x2 = pt.x;
			}
			if(y2<y){
				y = pt2.y;y2 = pt.y;
			}
			_canvas.drawRect(x, y, x2, y2, paint);
		}
	}

	/**
	 * read all attributes of an annotation
	 * 
	 * @param subitem
	 * @return
	 */
	private static boolean readAnnotation(DBSubItem subitem, Annotation a) {
		// Reads the blob strictly in sequence: cid, type, r, g, b, text, a uint16 point count
		// followed by that many int16 x/y pairs, three transform doubles, alpha, transform string,
		// font size, then family, weight and style strings. Any exception returns false, but
		// fields already assigned stay changed on the passed annotation.
		boolean result = false;
		// read the annotation definition
		byte[] data = subitem.blob.array();
		QObjMsg msg = null;
		try {
			msg = new QObjMsg(data, data.length, false);
			a.dataid = subitem.dataID;
			a.cid = msg.readUuid();
			a.type = msg.readUint8();
			// read r,g,b
			a.r = msg.readUint8();
			a.g = msg.readUint8();
			a.b = msg.readUint8();
			// read all text
			a.txt = msg.readString();
			a.points.clear();
			// read all points
			int cnt = msg.readUint16();
			for (int i = 0; i < cnt; i++) {
				int px = msg.readInt16();
				int py = msg.readInt16();
				a.points.add(new Point(px, py));
			}

			// read transform
			a.rotationAngle = msg.readDouble();
			a.horizontalScaleFactor = msg.readDouble();
			a.currentStepScaleFactor = msg.readDouble();

			// read alpha
			a.a = msg.readByte();
			// A zero alpha is treated as unset and replaced with opaque.
			if (a.a == 0) {
				a.a = 255; // assume opaque color
			}

			a.transformStr = msg.readString();

			a.fontPointSize = msg.readDouble();

			a.fontFamily = msg.readString();
			if (a.fontFamily == null || a.fontFamily.isEmpty()) {
				a.fontFamily = "Calibri"; // default
			}
			a.fontWeight = msg.readString();
			if (a.fontWeight == null || a.fontWeight.isEmpty()) {
				a.fontWeight = "Normal"; // default
			}
			a.fontStyle = msg.readString();
			if (a.fontStyle == null || a.fontStyle.isEmpty()) {
				a.fontStyle = "Normal"; // default
			}

			result = true;
		} catch (IOException e) {
			Logmr.internal(e);
		} catch (Exception e) {
			Logmr.internal(e);
		} finally {
			try {
				msg.close();
			} catch (Exception e) {
				Logmr.internal(e);
			}
		}
		return result;
	}

	/**
	 * handle content sub items as they come in
	 * 
	 * @param subitem
	 */
	public void onAddContentSubItem(DBSubItem subitem, boolean isModify) {
		// Accepts only subitems of currentItem. The type byte indexes CONTENT_TYPE.values(), so a
		// value outside the enum throws.
		if (subitem != null && currentItem != null
				&& currentItem.itemID.equals(subitem.itemID)) {
			// check to see if the item type is an annotation
			CONTENT_TYPE type = RoomClient.CONTENT_TYPE.values()[subitem.type];
			if (type == CONTENT_TYPE.CT_ANNOTATION) {
				// Existing annotations are matched by their cid, read from the blob, against
				// subitemID and re-read in place. New ones are appended and so paint on top until
				// a z-order arrives.
				Annotation a = annotations.getAnnotation(subitem.subitemID);
				boolean isNew = false;
				if (a == null) {
					a = new Annotation();
					isNew = true;
				}

				boolean isSuccess = readAnnotation(subitem, a);
				if (isSuccess) {
					if (isNew) {
						annotations.add(a);
					}

					// A bulk load passes false so that onContentSubitemsDownloaded can repaint
					// once at the end.
					if (isModify) {
						imageView.invalidate();
					}
				}

			}
		}
	}

	/**
	 * Applies every non-z-order subitem of the item, then the z-order one, so that sorting sees
	 * all annotations. If there are several z-order subitems, only the last one in the list is
	 * applied.
	 */
	public void onContentSubitemsDownloaded(UUID itemID) {
		LinkedList<DBSubItem> subitems = new LinkedList<DBSubItem>();
		vroom.getSubItems(itemID, subitems);
		//save zorder subitem for last since it defines order and triggers repaint
		//and we don't want to trigger repaint multiple times
		DBSubItem zorderSubItem = null;
		for (DBSubItem s : subitems) {
			if (s.type == CONTENT_TYPE.CT_ZORDER.ordinal()){
				zorderSubItem = s;
			}else{
				onAddContentSubItem(s, false);
			}
		}
		if (zorderSubItem != null){
			onModifyContentSubitem(zorderSubItem);
		}
		subitems.clear();
		imageView.invalidate();
	}

	/**
	 * Repaints only when an annotation with that cid was actually removed.
	 */
	public void onDeleteSubitem(UUID subItemID) {
		// try to remove from the annotation list
		boolean found = annotations.removeByCid(subItemID);
		if (found) {
			imageView.invalidate();
		}
	}
	
	/**
	 * The blob holds an int32 count followed by that many UUIDs. The list is sorted only after
	 * every id has been read, so a parse failure leaves the order unchanged, and a null blob is
	 * ignored.
	 */
	private void loadZorder(DBSubItem subitem) {
		if (subitem.blob != null) {
			byte[] data = subitem.blob.array();
			LinkedList<UUID> idList = new LinkedList<UUID>();
			QObjMsg msg = null;
			try {
				msg = new QObjMsg(data, data.length, false);
				int cnt = msg.readInt32();
				for (int i=0;i<cnt;i++) {
					UUID id = msg.readUuid();
					idList.add(id);
				}
				annotations.sort(idList);
				imageView.invalidate();
			} catch (Exception e) {
				Logmr.e("Zorder", e.getMessage());
			} finally {
				try {
					msg.close();
				} catch (Exception e) {
					Logmr.internal(e);
				}
			}
		}
	}
	
	/**
	 * Z-order subitems reorder the list; all others go through the annotation path with an
	 * immediate repaint.
	 */
	public void onModifyContentSubitem(DBSubItem subItem) {
		if (subItem != null){
			if (subItem.type == CONTENT_TYPE.CT_ZORDER.ordinal()){
				loadZorder(subItem);
			}else{
				onAddContentSubItem(subItem, true);
			}
		}
	}

	/**
	 * listen to a laser pointer
	 * 
	 * @param laser
	 */
	public void onLaserPointer(Person.Laser laser) {
		// contains uses equals, so repeated updates from the same laser do not add duplicates;
		// every call repaints.
		if (lasers.contains(laser) == false) {
			lasers.add(laser);
		}
		imageView.invalidate();
	}

	/**
	 * Sets currentItem and drops the old annotations before loading, so subitems arriving later
	 * are matched against the new item. If the item's type or data cannot be read, the method
	 * returns with annotations cleared and the views unchanged. A null item falls through as
	 * CT_IMAGE, showing the placeholder logo with no annotations.
	 */
	public void updateWhiteboard(DBItem dbitem) {
		// set the current item, critical for content sub item and annotation
		currentItem = dbitem;
		annotations.clear();

		DBData dbdata = null;
		CONTENT_TYPE type = CONTENT_TYPE.CT_IMAGE;
		if (dbitem != null) {
			try {
				type = RoomClient.CONTENT_TYPE.values()[dbitem.type];
				dbdata = _ra._vroom.getData(dbitem.dataID, dbitem.type, dbitem.size);
			} catch (Exception e) {
				Logmr.internal(e);
				return;
			}
		}

		switch (type) {
		case CT_WHITEBOARD:
			imageView.setVisibility(ImageView.VISIBLE);
			webView.setVisibility(WebView.GONE);
			try {
				Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
			    // A white 1024x768 bitmap serves as the blank surface, and its size drives the
			    // letterbox geometry that annotations are mapped onto.
			    Bitmap bitmap = Bitmap.createBitmap(1024, 768, conf); // this creates a MUTABLE bitmap
			    Canvas canvas = new Canvas(bitmap);
			    canvas.drawColor(Color.WHITE);
				imageView.setImageBitmap(bitmap);
				bitmapWidth = bitmap.getWidth();
				bitmapHeight = bitmap.getHeight();
				imagePosX = 0;
				imagePosY = 0;
				// A successful build resets the counter, so a later failure gets its own retry.
				clearCacheCount = 0;
			} catch (OutOfMemoryError oom) { // running out of memory
				Logmr.d(this.getClass().toString(),  "running out of memory, clear the cache");
				clearCacheCount += 1;
				vroom.clearCache();
				// The first failure sets the count to 1 and retries after clearing the cache; a
				// second failure in a row reaches 2 and stops.
				if (clearCacheCount < 2){
					updateWhiteboard(dbitem);
				}
			}		

			// process the annotations
			if (currentItem != null && currentItem.itemID != null) {
				// WARNING: this will NOT recursively process the notes and other wb
				onContentSubitemsDownloaded(currentItem.itemID);
			}
			break;

		case CT_NOTES: // current item is a rich text item
			imageView.setVisibility(ImageView.GONE);
			webView.setVisibility(WebView.VISIBLE);
			loadNotes(dbdata);
			break;

		case CT_IMAGE:
			imageView.setVisibility(ImageView.VISIBLE);
			webView.setVisibility(WebView.GONE);
			loadImage(dbdata);

			// process the annotations
			if (currentItem != null && currentItem.itemID != null) {
				// WARNING: this will NOT recursively process the notes and other wb
				onContentSubitemsDownloaded(currentItem.itemID);
			}
			break;

		// Unsupported types show an empty page and clear currentItem, so later subitems are
		// ignored and blinking stops.
		default:
			imageView.setVisibility(ImageView.GONE);
			webView.setVisibility(WebView.VISIBLE);
			webView.loadData(EMPTY_HTML, HTML_MIME,	null);
			dbitem = null;
			currentItem = null;
			annotations.clear();
			break;
		}

		if (dbitem != null) {
			startBlink();
		} else {
			stopBlink();
		}
	}// updateWhiteboard

	/**
	 * When image data arrives, it is decoded into every image annotation whose dataid matches,
	 * with a repaint for each match.
	 */
	public void updateWhiteboardItem(DBData dbData) {
		if (dbData != null) {
			for (Annotation a : annotations) {
				if (a.type == AT_IMAGE) {
					if (a.dataid.equals(dbData.dataID)) {
						try {
							byte[] data = dbData.blob.array();
							a.pixmap = BitmapFactory.decodeByteArray(data, 0,
									data.length);
							imageView.invalidate();
						} catch (Exception e) {
							Logmr.e("AT_IMAGE", e.getMessage());
						}
					}
				}
			}
		}
	}

	/**
	 * Null data shows the placeholder logo. On out-of-memory or an undecodable blob the image is
	 * cleared, and bitmapWidth and bitmapHeight keep their previous values.
	 */
	public void loadImage(DBData dbdata) {
		Bitmap bitmap = null;
		try {
			if (dbdata == null){
				bitmap = BitmapFactory.decodeResource(_ra.getResources(), R.drawable.myroom256);		
			}else{
				byte[] data = dbdata.blob.array();
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		} catch (OutOfMemoryError oom) {

		}
		if (bitmap == null) {
			imageView.setImageResource(0);
		} else {
			imageView.setImageBitmap(bitmap);
			bitmapWidth = bitmap.getWidth();
			bitmapHeight = bitmap.getHeight();
			imagePosX = 0;
			imagePosY = 0;
		}
	}
	
	private static final String HTML_MIME = "text/html";
	private static final String EMPTY_HTML = "<html><body></body></html>";
	/**
	 * Marker looked for in short notes to decide that the document has no real content.
	 */
	private static final String QT_PARA_EMPTY = "-qt-paragraph-type:empty";
	/**
	 * Scale is applied as a percentage, so 1.5 becomes 150.
	 */
	private void adjustWebViewState(){
		if(webViewScale > 0.0F){
			webView.setInitialScale((int)(webViewScale * 100));
		}
		webView.setScrollY(webViewScrollPosition);	
	}
	
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState){	
    	// The -1 sentinel is not saved, so restoring falls back to the -1 default.
    	if(webViewScale >= 0.0F){
    		savedInstanceState.putSerializable(WHTBOARD_STATE_SCALE, webViewScale);
    	}
    	savedInstanceState.putSerializable(WHTBOARD_STATE_SCROLLY, webViewScrollPosition);    	
	} 
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		// Missing keys restore the "no zoom" sentinel and the top of the page, and the state is
		// applied right away.
		webViewScale = savedInstanceState.getFloat(WHTBOARD_STATE_SCALE, -1.0F);
		webViewScrollPosition = savedInstanceState.getInt(WHTBOARD_STATE_SCROLLY, 0);
		adjustWebViewState();
	}

	public void loadNotes(DBData dbdata) {
		// Data not fetched yet shows an empty page, as onNotes does for no bytes.
		onNotes(dbdata == null ? null : dbdata.blob.array(), 0);
	}

	/**
	 * handle the content notes
	 * 
	 * @param compressedBytes
	 */
	public void onNotes(byte[] compressedBytes, int curPos) {
		// Switches to the notes view and captures the current zoom and scroll first, so the
		// page-finished handler can restore them after the new page loads.
		imageView.setVisibility(ImageView.GONE);
		webView.setVisibility(WebView.VISIBLE);
		
		webViewScale = webView.getScale();
		webViewScrollPosition = webView.getScrollY();

		// The buffer is a 4-byte big-endian size followed by a zlib stream, so anything shorter
		// than 5 bytes cannot hold content and shows an empty page. Example: leading bytes 00 00
		// 10 00 give 4096.
		if (compressedBytes == null || compressedBytes.length < 5) {
			webView.loadData(EMPTY_HTML, HTML_MIME, null);
		} else { // try to process the compressed buffer
			int b1 = (0xff & compressedBytes[0]);
			int b2 = (0xff & compressedBytes[1]);
			int b3 = (0xff & compressedBytes[2]);
			int b4 = (0xff & compressedBytes[3]);

			// first four bytes hold the decompressed size, big endian
			int decompressedSize = (b1 << 24 | b2 << 16 | b3 << 8 | b4);
			// A size with the top bit set reads as negative and is rejected.
			if (decompressedSize < 0) {
				webView.loadData(EMPTY_HTML, HTML_MIME, null);
				return;
			}
			Inflater inflater = new Inflater();
			inflater.setInput(compressedBytes, 4, compressedBytes.length - 4);
			try {
				// if too small may exception, need to handle accordingly;
				// output grows with the inflated data, up to the declared size
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				// Each inflate call is capped at the bytes still owed, so output never exceeds the
				// declared size. A return of 0 means more input or a dictionary is needed, so
				// truncated data ends the loop with partial text.
				while (out.size() < decompressedSize && !inflater.finished()) {
					int n = inflater.inflate(buf, 0, Math.min(buf.length, decompressedSize - out.size()));
					if (n == 0) {
						break;
					}
					out.write(buf, 0, n);
				}
				// Decoded with the platform default charset, although the page is later loaded as
				// utf-8.
				String htmlText = new String(out.toByteArray());
				// Short documents containing the empty-paragraph marker are shown as an empty
				// page.
				if (htmlText.length() < 550
						&& htmlText.toLowerCase(Locale.ENGLISH).contains(QT_PARA_EMPTY)) {
					webView.loadData(EMPTY_HTML, HTML_MIME, null);
				} else {					
					//set scale
					if(webViewScale > 0.0F){
						webView.setInitialScale((int)(webViewScale * 100));
					}					
					//set bold traits
					htmlText = htmlText.replace("font-weight:600", "font-weight:700");
					webView.loadDataWithBaseURL(null, htmlText, HTML_MIME, "utf-8", null);
				}
			} catch (DataFormatException e) {
				Logmr.internal(e);
				webView.loadData(EMPTY_HTML, HTML_MIME, null);
			}
			// Releases the inflater's native resources after both the success and the format-error
			// paths.
			inflater.end();
		}
	}

}
