/*
 * Runs one exercise round against the server. loadExercise picks a random lesson from the saved
 * comma list and requests an exercise, and showExercise turns the returned XML into a scrollable
 * form of text, gap fields and checkboxes. submit posts the answers, and showCorrection replaces
 * the form with the graded result, whose button starts the next round. The fields carry the
 * current exercise between these steps, and viewlist and tasklist are filled in parallel, so index
 * i names and holds the same gap. Each built screen is cached in layout and reattached on
 * configuration changes, and the options menu opens other screens, edits saved start counters or
 * downloads a newer installer package.
 */
package com.solnerex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.httpimage.HttpImageManager;
import android.httpimage.SyncHttpImageManagerWrapper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExerciseActivity extends BaseActivity {

	/**
	 * Root of the screen last built by showExercise or showCorrection. onCreate and
	 * onConfigurationChanged reattach it while it is set, so answers already typed into the gaps
	 * stay in their views.
	 */
	RelativeLayout layout = null;
	
	/**
	 * Request parameter names, "task" plus the gap id from individualtasks, indexed like viewlist.
	 * submit pairs tasklist[i] with the value read from viewlist[i]. loadExercise sizes the array
	 * at 300.
	 */
	String[] tasklist;
	/**
	 * Gap views in screen order, each an EditText or a CheckBox; the Enter handling walks it to
	 * move focus to the next gap.
	 */
	TextView[] viewlist;
	
	/**
	 * Hint texts from the lessonhints element, shown one per tap by showlessonhint.
	 */
	String[] lessonhintlist;
	
	/**
	 * Number of gaps built by showExercise; it bounds every loop over tasklist and viewlist.
	 */
	int taskcount = 0;

	int lessonId = 0;
	int exerciseId = 0;
	
	String descr = "";
	String task = "";
	String explanation = "";
	String lessonexplanation = "";
	String correction = "";
	
	int subjectId = 0;
	String subject = "";
	String lesson = "";
	
	/**
	 * Raw placeholders value of the exercise, sent back unchanged with the answers.
	 */
	String placeholders = "";
	
	/**
	 * Entries of lessonhintlist that are filled.
	 */
	int lessonhintcount = 0;
	/**
	 * Index of the hint the next tap shows; it keeps rising past lessonhintcount, so later taps
	 * show the lesson name.
	 */
	int nextlessonhint = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Requests an exercise from the server only when no cached tree exists; otherwise the
		// cached tree is shown again.
		if (layout == null) {
			loadExercise();
		}
		else {
			setContentView(layout);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	    // Reattaching the cached tree keeps the current exercise and its typed answers instead of
	    // requesting a new one.
	    if (layout == null) {
	    	loadExercise();
		}
		else {
			setContentView(layout);
		}
	}
	
	/**
	 * Reads the display size in pixels, replaces it with the full display size where the platform
	 * offers one, and returns one side, or the smaller or larger side, depending on the argument;
	 * an argument matching none of the four tests gives 0.
	 */
	public int getScreenSize(String dimension) {
    	WindowManager w = getWindowManager();
    	Display d = w.getDefaultDisplay();
    	DisplayMetrics metrics = new DisplayMetrics();
    	d.getMetrics(metrics);
    	int widthPixels = metrics.widthPixels;
    	int heightPixels = metrics.heightPixels;
    	// includes window decorations (statusbar bar/menu bar)
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
    		// getRawWidth and getRawHeight are reached by reflection on versions 14 through 16; if
    		// either call fails, the metrics values stay.
    		try {
    			widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(d);
    			heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(d);
    		} catch (Exception ignored) {
    		}
    	}
    	// includes window decorations (statusbar bar/menu bar)
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
    		// From version 17 getRealSize fills the Point with the full display size; a failure
    		// again leaves the earlier values.
    		try {
    			Point realSize = new Point();
    			Display.class.getMethod("getRealSize", Point.class).invoke(d, realSize);
    			widthPixels = realSize.x;
    			heightPixels = realSize.y;
    		} catch (Exception ignored) {
    		}
    	}
    	if (dimension == "x") {
    		return widthPixels;
    	}
    	else if (dimension == "y") {
    		return heightPixels;
    	}
    	else if (dimension == "min") {
    		return Math.min(widthPixels, heightPixels);
    	}
    	else if (dimension == "max") {
    		return Math.max(widthPixels, heightPixels);
    	}
    	return 0;
	}
	
	/**
	 * Resets the arrays and the hint counters, then asks the server for an exercise of a randomly
	 * chosen lesson; the reply reaches showExercise through the callback. Each call starts a fresh
	 * round, which is how done and the reload after settings or lesson selection get a new
	 * exercise.
	 */
	public void loadExercise() {
		tasklist = new String[300];
		viewlist = new TextView[300];
		lessonhintlist = new String[300];
		
		lessonhintcount = 0;
		nextlessonhint = 0;
		
		SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
		
		// The saved value is a comma list of lesson ids. An empty preference splits into one empty
		// entry that fails to parse, so lessonId falls back to 1. A value made only of commas
		// splits into no entries, and lessonId keeps its previous value.
		String[] availableLessons = settings.getString("lessons", "").split(",");
		if (availableLessons.length > 0) {
			Random r = new Random();
			int rand = r.nextInt(availableLessons.length);
			try {
				// For "3,7,12", nextInt(3) picks index 0, 1 or 2 and lessonId becomes 3, 7 or 12;
				// any entry that is not a number also gives 1.
				lessonId = Integer.parseInt(availableLessons[rand]);
			} catch (Exception e) {
				lessonId = 1;
			}
		}
		
		try {
			PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The package info goes with the request, and this::showExercise is the callback that
			// receives the parsed reply Document.
			ServerCommunicationTask comm = new ServerCommunicationTask(this, pkgInfo, this::showExercise);
			// Arguments are the action name, the stored credentials and the lesson id, in this
			// order.
			comm.execute("getexercise", 
					settings.getString("username", ""), 
					settings.getString("password", ""),
					Integer.toString(lessonId));
		} catch (Exception e) {
			// A failure while setting up the request shows the connection error and closes the
			// activity.
			String msg = "Datenübertragungsfehler, keine Internetverbindung";
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	/** Shows the exercise that the server sent (on the UI thread, once it is there). */
	public void showExercise(Document doc) {
		SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
		
		try {
			XMLParser parser = new XMLParser();

			// Only the first exercise element is read. id and subjectid go through
			// Integer.parseInt, so a non-number throws and ends in the catch below with the error
			// toast and finish.
			NodeList nl = doc.getElementsByTagName("exercise");
			
	        if (nl.getLength() > 0) {
	        	// looping through first node
	            Element e = (Element) nl.item(0);
	            
	            exerciseId         = Integer.parseInt(parser.getValue(e, "id").toString());
	            placeholders       = parser.getValue(e, "placeholders").toString();
	            lesson             = parser.getValue(e, "lesson").toString();
	            subject            = parser.getValue(e, "subject").toString();
	            subjectId          = Integer.parseInt(parser.getValue(e, "subjectid").toString());
	            descr              = parser.getValue(e, "descr").toString();
	            task               = parser.getValue(e, "task").toString();
	            explanation        = parser.getValue(e, "explanation").toString();
	            lessonexplanation  = parser.getValue(e, "lessonexplanation").toString();
	            
	            // Hints about the lesson this exercise belongs to
	            NodeList nlLessonHints = doc.getElementsByTagName("lessonhints");
	            // Each child node of the first lessonhints element becomes one hint, in document
	            // order. item(0) is dereferenced directly, so the element must exist; the same
	            // holds for images and individualtasks further down.
	            Node lessonhintnode = nlLessonHints.item(0).getFirstChild();
				while (lessonhintnode != null) {
					lessonhintlist[lessonhintcount++] = lessonhintnode.getTextContent();
					lessonhintnode = lessonhintnode.getNextSibling(); 
				}
				
				LinearLayout.LayoutParams lp = null;
            	
            	// LINEAR LAYOUT
            	LinearLayout linearLayout = new LinearLayout(this);
    			// The lesson link gets a fixed id so showlessonhint can find it and swap its text
    			// for the lesson name.
    			linearLayout.setId(R.id.doexerciselinearlayout);
    			linearLayout.setOrientation(LinearLayout.VERTICAL);
    			linearLayout
						.setLayoutParams(new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.FILL_PARENT));
    			// END LINEAR LAYOUT
    			
            	// LESSON LINK
            	TextView tv = new TextView(new ContextThemeWrapper(this, R.style.ExerciseLessonLinkStyle));
    			tv.setId(R.id.doexerciselessonhint);
    			tv.setText("Hinweis zum Themenbereich dieser Übung...");
    			tv.setPadding(0, 10, 0, 10);
    			// Each tap advances to the next hint; see showlessonhint.
    			tv.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					showlessonhint(v);
    				}
			    });
    			linearLayout.addView(tv);
    			// LESSON LINK
				
				// IMAGES (if possible)
				NodeList nlImages = doc.getElementsByTagName("images");
				Node imagenode = nlImages.item(0).getFirstChild();
				// Images appear only when the images element has at least one child and the
				// showimages preference, default true, is on.
				if (imagenode != null && settings.getBoolean("showimages", true)) {
					// LINEAR LAYOUT - CONTAINER FOR IMAGES
					LinearLayout linearLayoutImages = new LinearLayout(this);
					linearLayoutImages.setOrientation(LinearLayout.HORIZONTAL); //important!
					// The row height equals each image's square size: a third of the shorter
					// screen side, at least 100 px. A 720 px short side gives 240, and a 240 px
					// one gives 80 and so 100.
					linearLayoutImages.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Math.max(getScreenSize("min")/3,100)));
					linearLayoutImages.setHorizontalGravity(Gravity.CENTER); // important!!!
	    			// END LINEAR LAYOUT

    				while (imagenode != null) {
	                	// Each image is fetched through the application's shared HttpImageManager,
	                	// and the call waits for the bitmap before the view is built. A failure
	                	// for one URL is swallowed and only that image is left out.
	                	try {
							String url = imagenode.getTextContent();
						    ImageView iv = new ImageView(this);
							
						    HttpImageManager httpImageManager = ((SolnerexApplication) getApplication()).getHttpImageManager();
						    SyncHttpImageManagerWrapper syncloader = new SyncHttpImageManagerWrapper(httpImageManager);
						    Bitmap bitmap = syncloader.syncLoadImage(Uri.parse(url));
						    Drawable d = new BitmapDrawable(bitmap);
						    iv.setImageDrawable(d);
						    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
						    iv.setAdjustViewBounds(true);
						    
						    iv.setMinimumHeight(Math.max(getScreenSize("min")/3, 100));
						    iv.setMaxHeight(Math.max(getScreenSize("min")/3, 100));
						    iv.setMinimumWidth(Math.max(getScreenSize("min")/3, 100));
						    iv.setMaxWidth(Math.max(getScreenSize("min")/3, 100));
						    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Math.max(getScreenSize("min")/3, 100), Math.max(getScreenSize("min")/3, 100));
						    iv.setLayoutParams(layoutParams);
						    
						    linearLayoutImages.addView(iv);
	                	}
						catch (Exception e3) {
						}
						// Advancing sits outside the try, so a failed image can't stop the loop.
						imagenode = imagenode.getNextSibling(); 
	                }
					
					linearLayout.addView(linearLayoutImages);
	    			// END LINEAR LAYOUT - CONTAINER FOR IMAGES
				}
				// END IMAGES
	    		
	    		// EXERCISE DESCR
	    		if (descr != "") {
	    			// setExerciseSpans removes <strong> tags and styles their content.
	    			tv = new TextView(new ContextThemeWrapper(this, R.style.ExerciseDescrStyle));
	    			tv.setText(setExerciseSpans(descr));
	    			linearLayout.addView(tv);
	    		}
	    		// EXERCISE DESCR
                
                int pos = 0;
                // pos marks where the task text not yet shown begins. Each individualtasks child
                // names one gap, and its %id% placeholder splits task: the text from pos to the
                // placeholder becomes a TextView, then the gap view follows. Example: task "Der
                // %1% Hund %CB2% bellt" with children 1 and CB2 gives "Der", an EditText, "Hund",
                // a CheckBox and finally "bellt", while pos moves 0, 7, 18.
                NodeList nlIndividualTasks = doc.getElementsByTagName("individualtasks");
				Node individualtasknode = nlIndividualTasks.item(0).getFirstChild();
				taskcount = 0;
				String lastview = "";
				while (individualtasknode != null) {
					String taskPlaceholder = "%" + individualtasknode.getTextContent() + "%";
					int newpos = task.indexOf(taskPlaceholder);
                    // Text is added only when the placeholder is found after index 0, so a task
                    // that begins with a placeholder starts directly with its gap.
                    if (newpos > 0) {
                    	tv = new TextView(new ContextThemeWrapper(this, R.style.ExerciseTextStyle));
                    	String myText = task.substring(pos, newpos).trim();
                    	// Text directly after a checkbox gets a negative top margin and five
                    	// leading spaces; the trailing text below follows the same rule.
                    	if (lastview == "CheckBox") {
    		    			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
    		    					LinearLayout.LayoutParams.WRAP_CONTENT);
    		    			lp.setMargins(0, -75, 0, 0);
    		    			tv.setLayoutParams(lp);
    		    			myText = "     " + myText;
                    	}
    	    			tv.setText(setExerciseSpans(myText));
    	    			linearLayout.addView(tv);
                    }

    				// CHECKBOX TOGGLE
                    if (individualtasknode.getTextContent().startsWith("CB")) {
	                    // Gap ids starting with CB become checkboxes and all others text fields;
	                    // submit later tells them apart by class name.
	                    CheckBox checkBox = new CheckBox(
	                    		new ContextThemeWrapper(this, R.style.ExerciseGapCbStyle));
	                    linearLayout.addView(checkBox);
	                    viewlist[taskcount] = checkBox;
	                    lastview = "CheckBox";
                    }
                    // EDITTEXT
                    else {
    	    			EditText et = new EditText(new ContextThemeWrapper(this, R.style.ExerciseGapTbStyle));
    	    			// The visible-password variation with no suggestions keeps the keyboard
    	    			// from correcting answers, and the multi-line flag lets Enter insert a
    	    			// newline, which the watcher turns into navigation.
    	    			et.setInputType(InputType.TYPE_CLASS_TEXT | 
    	    					InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | 
    	    					InputType.TYPE_TEXT_FLAG_MULTI_LINE | 
    	    					InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    	    			et.setImeOptions(EditorInfo.IME_ACTION_DONE);
    	    			linearLayout.addView(et);
    	    			viewlist[taskcount] = et;
    	    			lastview = "EditText";
    	    			et.addTextChangedListener(new TextWatcher()
    	    			{
	    	    			@Override
	    	    			public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	    			}
    	    				
    	    				@Override
    	    				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    	    				}
	    	
	    	    			@Override
	    	    			public void afterTextChanged(Editable s) {
	    	    				// Enter arrives as a newline in the text. The loop runs backward,
	    	    				// so removing a character never shifts positions still to be
	    	    				// checked, and every newline is removed. Replacing text calls this
	    	    				// watcher again; that nested call finds no newline and does
	    	    				// nothing.
	    	    				boolean doSubmit = false;
	    	    				int i = 0;
	    	    				for (i = s.length(); i > 0; i--)
	    	    				{
	    	    					if (s.subSequence(i-1, i).toString().equals("\n"))
	    	    					{
	    	    						doSubmit = true;
	    	    						s.replace(i-1, i, "");
	    	    					}
	    	    				}
	    	    				if (doSubmit) {
	    	    					// Finds the gap that owns this Editable by identity; taskcount
	    	    					// is read when Enter is pressed, so it covers all gaps. With
	    	    					// three gaps, Enter in the second focuses the third, and Enter
	    	    					// in the third calls submit.
	    	    					for (i = 0; i < taskcount; i++) {
	    	    						if (s == viewlist[i].getEditableText()) { //compare object instances of editable
	    	    							if (i < taskcount-1) {
	    	    								viewlist[i+1].requestFocus();
	    	    							}
	    	    							else {
	    	    								submit(viewlist[i]);
	    	    							}
	    	    						}
	    	    					}
	    	    				}
	    	    			}
    	    			});
                    }
                    
                    // The first gap takes focus as soon as it exists.
                    if (taskcount == 0) {
    	    			viewlist[taskcount].requestFocus();
                    }
                    
                    // The parameter name is "task" plus the gap id, for example "task1" or
                    // "taskCB2".
                    tasklist[taskcount] = "task" + individualtasknode.getTextContent();
                    // this is a litte trick - instead of task.substring(pos, newpos).length() - taskPlaceholder.length() 
                    // we simply add the length of the taskPlaceholder
                    pos = newpos + taskPlaceholder.length();
                    taskcount++;
                    individualtasknode = individualtasknode.getNextSibling();
				}
				// Task text after the last placeholder becomes a final TextView, styled like the
				// text between gaps.
				if (pos < task.length()) {
                	tv = new TextView(new ContextThemeWrapper(this, R.style.ExerciseTextStyle));
                	String myText = task.substring(pos, task.length()).trim();
                	if (lastview == "CheckBox") {
		    			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		    					LinearLayout.LayoutParams.WRAP_CONTENT);
		    			lp.setMargins(0, -75, 0, 0);
		    			tv.setLayoutParams(lp);
		    			myText = "     " + myText;
                	}
    	    		tv.setText(setExerciseSpans(myText));
    	    		linearLayout.addView(tv);
                }
                
				// use ContextThemeWrapper to apply a custom button style
				Button button = new Button(new ContextThemeWrapper(
						this, R.style.ButtonStyle));
				button.setText(getString(R.string.button_solveexercise));
				button.setBackgroundColor(getResources().getColor(
						R.color.buttonbackground));
				button.setTextColor(getResources().getColor(
						R.color.buttontextcolor));
				linearLayout.addView(button);

				// The form scrolls inside a full-size RelativeLayout, and that outer view is what
				// gets cached.
				ScrollView scrollView = new ScrollView(this);
				scrollView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				scrollView.setPadding(20, 2, 20, 2);
				scrollView
						.setBackgroundColor(Color.parseColor("#ECECED"));
				scrollView.addView(linearLayout);
				
				RelativeLayout relativeLayout = new RelativeLayout(this);
				relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				relativeLayout.addView(scrollView);
				
				setContentView(relativeLayout);

				// We need to save the auto-generated layout for persisting configuration changes
				layout = relativeLayout;

				// submit reads the gap values when the button is clicked, not when the form is
				// built.
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						submit(v);
					}
				});
        		
            }
	        
	        // errors is checked independently of exercise, so a reply can build the form and still
	        // report an error. The first error text is shown. Text containing [11] opens
	        // SettingsActivity with request code 21, text containing [21] opens
	        // SelectLessonsActivity with code 25, and onActivityResult loads a new exercise after
	        // either returns.
	        NodeList nlError = doc.getElementsByTagName("errors");
	        if (nlError.getLength() > 0) {
	        	// looping through first node
	            Element e = (Element) nlError.item(0);
	            Toast.makeText(getApplicationContext(), "Fehler: " + parser.getValue(e, "error").toString(), Toast.LENGTH_SHORT).show();
            	// SPECIAL HANDLING FOR CERTAIN ERRORS
            	if (parser.getValue(e, "error").toString().contains("[11]")) {
        			Intent intent = new Intent(this,SettingsActivity.class);
                    startActivityForResult(intent, 21);
            	}
            	if (parser.getValue(e, "error").toString().contains("[21]")) {
        			Intent intent = new Intent(this,SelectLessonsActivity.class);
                    startActivityForResult(intent, 25);
            	}
            	// Returning here skips hiding the keyboard.
            	return;
	        }
			
		} catch (Exception e) {
			// Any exception while parsing or building, including a missing element or a bad
			// number, ends the activity with the connection error message.
			String msg = "Datenübertragungsfehler, keine Internetverbindung";
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			finish();
		}
		
		// hide the keyboard (if still opened)
		View view = getCurrentFocus();
		// Runs after the new screen is set, and also after the catch, because finish doesn't
		// return.
		if (view != null) {
		    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

	}
	
	/**
	 * Each tap shows the next server hint in a toast. When the hints run out, or the next one is
	 * empty, the toast and the link itself show the lesson name instead, in the lesson style. With
	 * two hints, taps one and two show them, and every later tap shows the lesson.
	 */
	public void showlessonhint(View v) {
		String hint = "Diese Übung gehört zum Themenbereich:\n";
		// The count test comes first, so the array is read only at filled indexes.
		if (lessonhintcount > nextlessonhint && !lessonhintlist[nextlessonhint].equals("")) {
			hint += lessonhintlist[nextlessonhint];
		}
		else {
			hint += lesson;
			TextView tv = (TextView) findViewById(R.id.doexerciselessonhint);
			tv.setText(lesson);
			tv.setTextAppearance(getApplicationContext(), R.style.ExerciseLessonStyle);
		}
		nextlessonhint++;
		
		Toast.makeText(getApplicationContext(), hint, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The target view exists only on the correction screen, where its Mehr... link calls this to
	 * replace the link text with the lesson explanation.
	 */
	public void showlessonexplanation(View v) {
		TextView tv = (TextView) findViewById(R.id.doexerciselessonexplanation);
		
		tv.setText(lessonexplanation);
		tv.setTextAppearance(getApplicationContext(), R.style.ExerciseLessonExplanationStyle);
	}
	
	/**
	 * Sends one parameter per gap, named from tasklist and valued from viewlist, plus the
	 * placeholders value; the reply goes to showCorrection. Checkboxes send X when checked and O
	 * otherwise, and text fields send their trimmed text.
	 */
	public void submit(View v) {
		try {
			SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);

			PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			ServerCommunicationTask comm = new ServerCommunicationTask(this, pkgInfo, this::showCorrection);
			
			for (int i = 0; i < taskcount; i++) {
    			// The class-name test separates checkbox gaps from text gaps.
    			if (viewlist[i].getClass().getName().contains("CheckBox")) {
        			CheckBox cb = (CheckBox) viewlist[i];
        			String cbValue = "O";
        			if (cb.isChecked()) {
        				cbValue = "X";
        			}
					comm.addParameter(new BasicNameValuePair(tasklist[i], cbValue));
    			}
    			else {
    				EditText et = (EditText) viewlist[i];
					comm.addParameter(new BasicNameValuePair(tasklist[i], et.getText().toString().trim()));
    			}
			}
			comm.addParameter(new BasicNameValuePair("placeholders", placeholders));

			// Action doexercise with the credentials and the lesson and exercise ids of the
			// exercise on screen, set by loadExercise and showExercise.
			comm.execute("doexercise", 
					settings.getString("username", ""), 
					settings.getString("password", ""),
					Integer.toString(lessonId),
					Integer.toString(exerciseId));
		} catch (Exception e) {
			String msg = "Datenübertragungsfehler, keine Internetverbindung";
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	/** Shows the correction that the server sent (on the UI thread, once it is there). */
	public void showCorrection(Document doc) {
		TextView tv;
		
		try {
			XMLParser parser = new XMLParser();
			
			NodeList nl = doc.getElementsByTagName("exercise");
	        if (nl.getLength() > 0) {
	        	// looping through first node
	            Element e = (Element) nl.item(0);
	            // Reads the correction markup and the credit figures of the first exercise
	            // element; credits that don't parse throw into the catch.
	            correction = parser.getValue(e, "correction").toString();
	            float credits = Float.parseFloat(parser.getValue(e, "credits").toString());
	            float totalcredits = Float.parseFloat(parser.getValue(e, "totalcredits").toString());
	            // The ratio picks the result image: 3 of 4 credits gives 0.75 and the full set, 2
	            // of 4 the partial set, 1 of 4 the wrong set. With totalcredits 0 the float
	            // division gives Infinity for positive credits, which counts as full, or NaN for 0
	            // credits, which fails both tests and counts as wrong.
	            float percentage = credits/totalcredits;
	            
	            // LINEAR LAYOUT
            	LinearLayout linearLayout = new LinearLayout(this);
    			linearLayout.setOrientation(LinearLayout.VERTICAL);
    			linearLayout
						.setLayoutParams(new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.FILL_PARENT));
    			// END LINEAR LAYOUT
    			
    			// LESSON
    			tv = new TextView(new ContextThemeWrapper(this, R.style.ExerciseLessonStyle));
    			tv.setText(lesson);
	            linearLayout.addView(tv);
    			// LESSON
    			
    			// EXERCISE NUMBER
    			tv = new TextView(new ContextThemeWrapper(this, R.style.ExerciseDetailsStyle));
    			tv.setText("Übung #" + Integer.toString(exerciseId));
    			linearLayout.addView(tv);
    			// EXERCISE NUMBER
    			
				// LINEAR LAYOUT - CONTAINER FOR IMAGES
				LinearLayout linearLayoutImages = new LinearLayout(this);
				linearLayoutImages.setOrientation(LinearLayout.HORIZONTAL); //important!
				// The result image uses the same square size as the exercise images, a third of
				// the shorter side and at least 100 px.
				linearLayoutImages.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Math.max(getScreenSize("min")/3,100)));
				linearLayoutImages.setHorizontalGravity(Gravity.CENTER); // important!!!
    			// END LINEAR LAYOUT - CONTAINER FOR IMAGES

    			ImageView iv = new ImageView(this);
				// Each tier picks a random numbered drawable by name, and subject 1 has its own,
				// larger sets. For full, nextInt(2)+1 gives didexercise_full_01 or _02, and for
				// subject 1 nextInt(9)+1 gives didexercise_full_1_01 to _09.
				int imageResource;
				// FULL
				if (percentage >= 0.75f) {
					// TRY OUT A RANDOM IMAGE
					Random r = new Random();
					int rand = r.nextInt(2);
					rand = rand + 1;
					String name = "didexercise_full_0" + Integer.toString(rand);
					if (subjectId == 1) {
						// TRY OUT A RANDOM IMAGE
						rand = r.nextInt(9);
						rand = rand + 1;
						name = "didexercise_full_1_0" + Integer.toString(rand);
					}
					// getIdentifier looks the name up at runtime among the app's drawables and
					// returns 0 when no such drawable exists.
					imageResource = getResources().getIdentifier(name, "drawable", "com.solnerex.app");
				}
				// PARTIAL
				else if (percentage >= 0.5f) {
					// TRY OUT A RANDOM IMAGE
					Random r = new Random();
					int rand = r.nextInt(2);
					rand = rand + 1;
					String name = "didexercise_partial_0" + Integer.toString(rand);
					if (subjectId == 1) {
						// TRY OUT A RANDOM IMAGE
						rand = r.nextInt(4);
						rand = rand + 1;
						name = "didexercise_partial_1_0" + Integer.toString(rand);
					}
					imageResource = getResources().getIdentifier(name, "drawable", "com.solnerex.app");
					
				}
				// WRONG
				else {
					// TRY OUT A RANDOM IMAGE
					Random r = new Random();
					int rand = r.nextInt(4);
					rand = rand + 1;
					String name = "didexercise_wrong_0" + Integer.toString(rand);
					if (subjectId == 1) {
						// TRY OUT A RANDOM IMAGE
						rand = r.nextInt(9);
						rand = rand + 1;
						name = "didexercise_wrong_1_0" + Integer.toString(rand);
					}
					imageResource = getResources().getIdentifier(name, "drawable", "com.solnerex.app");
				}
	            iv.setImageResource(imageResource);
	            
	            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
	            iv.setAdjustViewBounds(true);
				
	            iv.setMinimumHeight(Math.max(getScreenSize("min")/3, 100));
			    iv.setMaxHeight(Math.max(getScreenSize("min")/3, 100));
			    iv.setMinimumWidth(Math.max(getScreenSize("min")/3, 100));
			    iv.setMaxWidth(Math.max(getScreenSize("min")/3, 100));
			    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Math.max(getScreenSize("min")/3, 100), Math.max(getScreenSize("min")/3, 100));
	            iv.setLayoutParams(layoutParams);
	            
			    linearLayoutImages.addView(iv);
			    
				linearLayout.addView(linearLayoutImages);
    			// END LINEAR LAYOUT - CONTAINER FOR IMAGES
			    
	            // EXERCISE DESCR
	    		if (descr != "") {
	    			tv = new TextView(new ContextThemeWrapper(this, R.style.ExerciseDescrStyle));
	    			tv.setText(setExerciseSpans(descr));
	    			linearLayout.addView(tv);
	    		}
	    		// EXERCISE DESCR
	            
		        // CORRECTION
    			tv = new TextView(new ContextThemeWrapper(this, R.style.ExerciseTextStyle));
    			// setCorrectionSpans styles the marked parts of the answer and removes their tags.
    			tv.setText(setCorrectionSpans(correction));
    			linearLayout.addView(tv);
    			// CORRECTION
    			
    			// EXERCISE EXPLANATION
	    		if (explanation != "") {
	    			tv = new TextView(new ContextThemeWrapper(this, R.style.ExerciseExplanationStyle));
	    			tv.setText(setExerciseSpans(explanation));
	    			linearLayout.addView(tv);
	    		}
	    		
	    		// EXERCISE LESSONEXPLANATION
    			tv = new TextView(new ContextThemeWrapper(this, R.style.ExerciseLessonExplanationLinkStyle));
    			// Gets the id that showlessonexplanation looks up.
    			tv.setId(R.id.doexerciselessonexplanation);
    			tv.setText("Mehr...");
    			tv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showlessonexplanation(v);
					}
				});
    			linearLayout.addView(tv);
    			// EXERCISE
    			
    			// NEW EXERCISE BUTTON
				Button button = new Button(new ContextThemeWrapper(this, R.style.ButtonStyle));
				button.setText(getString(R.string.button_nextexercise));
				button.setBackgroundColor(getResources().getColor(R.color.buttonbackground));
				button.setTextColor(getResources().getColor(R.color.buttontextcolor));
				linearLayout.addView(button);
				// END NEW EXERCISE BUTTON

				button.requestFocus();
				
				// hide the keyboard (if still opened)
				View view = getCurrentFocus();
				// Runs before the new tree is set, so the focused view, if any, still belongs to
				// the exercise form, and the keyboard it opened is closed.
				if (view != null) {
				    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				
				ScrollView scrollView = new ScrollView(this);
				scrollView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				scrollView.setPadding(20, 2, 20, 2);
				scrollView
						.setBackgroundColor(Color.parseColor("#ECECED"));
				scrollView.addView(linearLayout);
				
				RelativeLayout relativeLayout = new RelativeLayout(this);
				relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				relativeLayout.addView(scrollView);
				
				setContentView(relativeLayout);

				// We need to save the auto-generated layout for persisting configuration changes
				layout = relativeLayout;
				
				// The next-exercise button calls done, which starts a new round.
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						done(v);
					}
				});
				
	            
            }
	        
	        // Same error handling as in showExercise, without the return, since nothing follows
	        // here.
	        NodeList nlError = doc.getElementsByTagName("errors");
	        if (nlError.getLength() > 0) {
	        	// looping through first node
	            Element e = (Element) nlError.item(0);

	            Toast.makeText(getApplicationContext(), "Fehler: " + parser.getValue(e, "error").toString(), Toast.LENGTH_LONG).show();
            	// SPECIAL HANDLING FOR CERTAIN ERRORS
            	if (parser.getValue(e, "error").toString().contains("[11]")) {
        			Intent intent = new Intent(this,SettingsActivity.class);
                    startActivityForResult(intent, 21);
            	}
            	if (parser.getValue(e, "error").toString().contains("[21]")) {
        			Intent intent = new Intent(this,SelectLessonsActivity.class);
                    startActivityForResult(intent, 25);
            	}
	        }
			
		} catch (Exception e) {
			// A parsing or building failure closes the activity with the connection error message.
			String msg = "Datenübertragungsfehler, keine Internetverbindung";
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Pads the text with a space on each side, styles every <strong>...</strong> run light gray
	 * and italic with the tags removed, then drops the padding; subSequence keeps the spans on the
	 * remaining characters.
	 */
	public static CharSequence setExerciseSpans(CharSequence text) {
		text = setSpanBetweenTokens(" " + text + " ","<strong>", "</strong>", Color.LTGRAY, false, true, 0.0f);
		return text.subSequence(1, text.length()-1);
	}

	/**
	 * Runs one pass per tag pair over the padded text: strong italic, full green, partial in its
	 * own color, wrong and notanswered red with strikethrough, bestsolution blue, and credits gray
	 * italic at 0.8 size. Each pass removes only its own tags, so the tags of later pairs stay in
	 * the text until their pass. The padding is removed at the end.
	 */
	public static CharSequence setCorrectionSpans(CharSequence text) {
		text = setSpanBetweenTokens(" " + text + " ","<strong>", "</strong>", 0x22222222, false, true, 0.0f);
		text = setSpanBetweenTokens(text,"<full>", "</full>", Color.GREEN, false, false, 0.0f);
		text = setSpanBetweenTokens(text,"<partial>", "</partial>", 0xFF984F00, false, false, 0.0f);
		text = setSpanBetweenTokens(text,"<wrong>", "</wrong>", Color.RED, true, false, 0.0f);
		text = setSpanBetweenTokens(text,"<notanswered>", "</notanswered>", Color.RED, true, false, 0.0f);
		text = setSpanBetweenTokens(text,"<bestsolution>", "</bestsolution>", Color.BLUE, false, false, 0.0f);
		text = setSpanBetweenTokens(text,"<credits>", "</credits>", Color.GRAY, false, true, 0.8f);
		return text.subSequence(1, text.length()-1);
	}

	/**
	 * Finds each token1...token2 pair from left to right, sets the requested spans over the text
	 * between them and deletes both tags, returning the builder with its spans. Example: in " a
	 * <strong>b</strong> c " the first search gives start 11 and end 12. After styling, the
	 * closing tag at 12..21 and then the opening tag at 3..11 are deleted, so the span covers "b"
	 * at 3..4 and the text reads " a b c ".
	 */
	public static CharSequence setSpanBetweenTokens(CharSequence text, String token1, String token2, 
			int color, boolean strikethrough, boolean italic, float fontsize) {
		int token1Len = token1.length();
		int token2Len = token2.length();
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		// indexOf returns -1 when token1 is missing, which makes start token1Len - 1. The loop
		// test start > token1Len - 1 therefore means token1 was found, and end > -1 means a
		// closing token follows it.
		int start = ssb.toString().indexOf(token1) + token1Len;
		int end = ssb.toString().indexOf(token2, start);
		while (start > (token1Len - 1) && end > -1) {
			// add foreground color span
			ssb.setSpan(new ForegroundColorSpan(color), start, end, 0);
			if (strikethrough) {
				// add strikethrough span
				ssb.setSpan(new StrikethroughSpan(), start, end, 0);
			}
			if (italic) {
				// add italic span
				ssb.setSpan(new StyleSpan(Typeface.ITALIC), start, end, 0);
			}
			
			if (fontsize != 0.0f) {
				ssb.setSpan(new RelativeSizeSpan(fontsize), start, end, 0);
			}

			// The closing tag goes first, so start still points at the run while the opening tag
			// is removed; deleting the opening tag then shifts the styled run left by token1Len,
			// and the spans move with it.
			ssb.delete(end, end + token2Len);
			ssb.delete(start - token1Len, start);
			
			// After both deletions, the old end minus token1Len is the position just past the
			// styled run, so the next search resumes there; in the example that is 4.
			start = ssb.toString().indexOf(token1, end - token1Len) + token1Len;
			end = ssb.toString().indexOf(token2, start);

		}
		return ssb;
	}

    /**
     * Asks the server for the latest client description; installLatestClient receives the reply
     * together with this app's package info for the version comparison. Failures only show a
     * toast, and the activity stays open.
     */
    public void autoUpdate() {
        String msg = "";
        try {
            final PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            ServerCommunicationTask comm = new ServerCommunicationTask(this, pkgInfo, doc -> installLatestClient(doc, pkgInfo));
            comm.execute("getlatestclient");
        } catch (Exception e) {
                msg = "Datenübertragungsfehler, keine Internetverbindung";
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    /** Installs the client that the server offers if it is newer than this one (on the UI thread). */
    public void installLatestClient(Document doc, PackageInfo pkgInfo) {
        String msg = "";
        try {
            XMLParser parser = new XMLParser();

            NodeList nl = doc.getElementsByTagName("androidclient");
            if (nl.getLength() > 0) {
                // looping through first node
                Element e = (Element) nl.item(0);

                // Only a versioncode strictly higher than the installed one starts the download;
                // an equal or lower one shows the installed versionName.
                int versioncode = Integer.parseInt(parser.getValue(e, "versioncode").toString());
                if (versioncode > pkgInfo.versionCode) {
                    installApk(parser.getValue(e, "download").toString());
                }
                else {
                    msg = "Du hast bereits die aktuelle Version " + pkgInfo.versionName + " installiert.";
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                }
            }

        } catch (Exception e) {
                msg = "Datenübertragungsfehler, keine Internetverbindung";
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Downloads the file at apkurl into solnerex/apk/Solnerex.apk on external storage, overwriting
     * any earlier download, then opens it with a view intent typed as an Android package, which
     * hands it to the system installer.
     */
    public void installApk(final String apkurl) {
        // the download runs in the background, the installer is started on the UI thread
        new AsyncTask<Void, Void, Intent>() {
            @Override
            protected Intent doInBackground(Void... params) {
                try {
                    URL url = new URL(apkurl);
                    // GET with setDoOutput(false) makes this a plain download with no request
                    // body.
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    c.setRequestMethod("GET");
                    c.setDoOutput(false);
                    c.connect();

                    String PATH = Environment.getExternalStorageDirectory() + "/solnerex/apk/";
                    File file = new File(PATH);
                    // mkdirs creates the folder path when needed; its result is not checked, so a
                    // failure shows up when the output stream opens.
                    file.mkdirs();
                    File outputFile = new File(file, "Solnerex.apk");
                    // try-with-resources closes both streams, and the finally disconnects even
                    // when copying fails.
                    try (FileOutputStream fos = new FileOutputStream(outputFile);
                            InputStream is = c.getInputStream()) {
                        byte[] buffer = new byte[1024];
                        int len1 = 0;
                        // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                        while ((len1 = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, len1);
                        }
                    } finally {
                        c.disconnect();
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/solnerex/apk/Solnerex.apk")), "application/vnd.android.package-archive");
                    return intent;
                } catch (Exception e) {
                    // Any failure returns null, which onPostExecute turns into the manual-update
                    // toast.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Intent intent) {
                // Runs on the UI thread, where starting an activity and showing a toast are
                // allowed.
                if (intent != null) {
                    startActivityForResult(intent, 17);
                } else {
                    Toast.makeText(getApplicationContext(), "Fehler beim Aktualisieren! Lade dir bitte die neueste Version der App manuell von www.lernapp.example herunter und installiere sie.", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

	/**
	 * Starts the next round; the correction screen stays until the new exercise arrives and
	 * replaces it.
	 */
	public void done(View v) {
		loadExercise();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean boolReturn = true;
		// Each menu entry opens its screen with its own request code. Only 21 and 25 trigger a
		// reload in onActivityResult, so returning from these screens leaves the current screen as
		// it is.
		if (item.getItemId() == R.id.menu_settings) {
			Intent intent = new Intent(this,SettingsActivity.class);
            startActivityForResult(intent, 11);
		}
		else if (item.getItemId() == R.id.menu_settingstimetable) {
    		Intent intent = new Intent(this,SettingsTimetableActivity.class);
            startActivityForResult(intent, 12);
    	}
		else if (item.getItemId() == R.id.menu_resetcurrentdaystartcount) {
	    	// Sets today's start counter back to 0; the toast reports the saved startcount as
	    	// today's allowance again.
	    	SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
	    	SharedPreferences.Editor editor = settings.edit();
			// RESET CURRENT DAY START COUNT
			editor.putInt("currentdaystartcount", 0);
			editor.commit();
			Toast.makeText(this, "Die max. Anzahl der automatischen Starts dieser App ist für heute ab jetzt erneut auf " + Integer.toString(settings.getInt("startcount", 0)) + " zurückgesetzt.", Toast.LENGTH_LONG).show();
		}
		else if (item.getItemId() == R.id.menu_maxoutresetcurrentdaystartcount) {
	    	SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
        	SharedPreferences.Editor editor = settings.edit();
            // THIS WILL SET THE CURRENT DAY START COUNT TO "MAX OUT"
			editor.putInt("currentdaystartcount", 1000);
			editor.commit();
			Toast.makeText(this, "Die automatischen Starts dieser App wurden für heute deaktiviert.", Toast.LENGTH_LONG).show();
		}
		else if (item.getItemId() == R.id.menu_selectlessons) {
        	Intent intent = new Intent(this,SelectLessonsActivity.class);
            startActivityForResult(intent, 15);
    	}
		else if (item.getItemId() == R.id.menu_displaystats) {
    		Intent intent = new Intent(this, StatsActivity.class);
            startActivityForResult(intent, 16);
    	}
		else if (item.getItemId() == R.id.menu_autoupdate) {
    		autoUpdate();
    	}
		else if (item.getItemId() == R.id.menu_info) {
    		Intent intent = new Intent(this, InfoActivity.class);
            startActivityForResult(intent, 18);
    	}
		else {
			// Unhandled items return false, so other handlers may process them.
			boolReturn = false;
		}
		
		return boolReturn;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 21 and 25 are the codes used when a server error opens settings or lesson selection, so
        // after either screen closes a fresh exercise is requested whatever the resultCode.
        if (requestCode == 21 || requestCode == 25) {
                loadExercise();
        }
    }
	
}
