/*
 * Lets the user pick which lessons to work on. The lesson list is fetched from the server as XML
 * in the background, turned into Lesson objects and shown as checkbox rows. The selection lives in
 * the shared preferences entry "lessons" as a comma-separated list of ids. Every Lesson checkbox
 * change writes to that entry at once, so the screen has no save step. onCreate starts the request
 * and showLessons builds the list once the answer arrives, or at once when the array was kept
 * across a configuration change through onRetainNonConfigurationInstance; the options menu then
 * resets the entry and reselects lessons in bulk.
 */
package com.solnerex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SelectLessonsActivity extends BaseActivity {
	
	/**
	 * Model for one list row; its checked flag mirrors whether its id is in the stored "lessons"
	 * list, and setChecked keeps the two in step.
	 */
	static class Lesson {
	       private String name = "";
	       private String subject = "";
	       private String descr = "";
	       private String keywords = "";
	       private String explanation = "";
	       private int id = 0;
	       private boolean checked = false;

	       /**
	        * Only the full constructor sets this, and setChecked reads preferences through it, so
	        * setChecked and toggleChecked require a Lesson built with that constructor.
	        */
	       private Context context;

	       public Lesson() {}

	       public Lesson(String name) {
	               this.name = name;
	       }
	       
	       public Lesson(String name, String subject, String descr, String keywords, String explanation, int id, Context context) {
	    	   this.name = name;
	           this.subject = subject;
	           this.descr = descr;
	           this.keywords = keywords;
	           this.explanation = explanation;
	           this.id = id;
	           this.checked = false;
	           this.context = context;
	           
	           // prefill checkbox status from settings
			   SharedPreferences settings = this.context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
			   // Wrapping the stored list in commas lets every id be matched as ",id,", so id 1
			   // does not match inside "11,3": ",11,3," contains no ",1,".
			   String selectedLessons = "," + settings.getString("lessons","")+",";
			   					
			   // does checkedLesson contain current lesson:
			   if(selectedLessons.contains(","+Integer.toString(id)+",")) {
				   this.checked = true;
			   }
	       }

	       public Lesson(String name, boolean checked) {
	               this.name = name;
	               this.checked = checked;
	       }

	       public String getName() {
	               return name;
	       }

	       public void setName(String name) {
	               this.name = name;
	       }
	       
	       public String getSubject() {
	    	   return subject;
	       }
	       
	       public void setSubject(String subject) {
	    	   this.subject = subject;
	       }

	       public String getDescr() {
	    	   return descr;
	       }
	       
	       public void setDescr(String descr) {
	    	   this.descr = descr;
	       }
	       
	       public String getKeywords() {
	    	   return keywords;
	       }
	       
	       public void setKeywords(String keywords) {
	    	   this.keywords = keywords;
	       }

	       public String getExplanation() {
	    	   return explanation;
	       }

	       public void setExplanation(String explanation) {
	    	   this.explanation = explanation;
	       }

	       public int getId() {
	    	   return id;
	       }

	       public void setId(int id) {
	    	   this.id = id;
	       }

	       public boolean isChecked() {
	               return checked;
	       }

	       /**
	        * Writes only when the stored list really changes, so checking an id already listed, or
	        * unchecking one that is not listed, leaves preferences untouched.
	        */
	       public void setChecked(boolean checked) {
	    	   // also store checkbox status in settings
	    	   this.checked = checked;
			   
	    	   SharedPreferences settings = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
			   String selectedLessons = "," + settings.getString("lessons","")+",";

			   if(checked) {
				   // add, if the current lesson is not in the list
				   if(!selectedLessons.contains(","+Integer.toString(id)+",")) {
					   SharedPreferences.Editor editor = settings.edit();
					   // Length 2 means the stored list was empty (",,"), so the id becomes the
					   // whole list, e.g. "7".
					   if(selectedLessons.length() == 2) {
						   selectedLessons = Integer.toString(id);						      
					   } else {
						   // Drops the leading comma and appends the id: stored "3,5" becomes
						   // ",3,5," and then "3,5,7" for id 7.
						   selectedLessons = selectedLessons.substring(1) + Integer.toString(id);
					   }
					   // Collapses a doubled comma, e.g. stored "3," gives "3,,7" above and "3,7"
					   // here.
					   selectedLessons = selectedLessons.replace(",,", ",");
					   editor.putString("lessons", selectedLessons);
					   editor.commit();
				   }
			   } else {
				   // remove
				   if(selectedLessons.contains(","+Integer.toString(id)+",")) {
					   SharedPreferences.Editor editor = settings.edit();
					   						   
					   // Replaces ",id," by a single comma: removing 5 from stored "3,5,7" turns
					   // ",3,5,7," into ",3,7,".
					   selectedLessons = selectedLessons.replace(","+Integer.toString(id)+",", ",");
					   selectedLessons = selectedLessons.replace(",,", ",");
					   // Strips the wrapping commas, so ",3,7," becomes "3,7"; when only "," is
					   // left (the removed id was the only one) the list becomes empty.
					   if(selectedLessons.length() > 2) {
						   selectedLessons = selectedLessons.substring(1, selectedLessons.length()-1);
					   } else {
						   selectedLessons = "";
					   }
					   
					   editor.putString("lessons", selectedLessons);
					   editor.commit();
				   }
			   }
	       }

	       public String toString() {
	               // only name is shown; checkbox is extra
	               return name;
	       }
	       
	       /**
	        * Goes through setChecked, so a toggle is stored in preferences as well.
	        */
	       public void toggleChecked() {
	               setChecked(!checked);
	       }
	}
	
	/**
	 * Binds Lesson objects to rows inflated from selectlessonsrow, filling the title, subject and
	 * description next to a checkbox.
	 */
	static class LessonArrayAdapter extends ArrayAdapter<Lesson> {
        
	       private LayoutInflater inflater;
	       
	       public LessonArrayAdapter(Context context, List<Lesson> lessonList) {
	               super(context, R.layout.selectlessonsrow, R.id.lessontitle, lessonList);
	               // Cache the LayoutInflater to avoid asking for a new one each time.
	               inflater = LayoutInflater.from(context);
	       }

	       @Override
	       public View getView(int position, View convertView, ViewGroup parent) {
	               // Lesson to display
	               Lesson lesson = this.getItem(position);

	               // The child views in each row.
	               CheckBox checkBox;
	               TextView lessonTitle;
	               TextView lessonSubject;
	               TextView lessonDescr;

	               // Create a new row view
	               if (convertView == null) {
	                       convertView = inflater.inflate(R.layout.selectlessonsrow, null);
	                       
	                       // Find the child views.
	                       checkBox = (CheckBox) convertView.findViewById(R.id.lessoncheckbox);
	                       lessonTitle = (TextView) convertView.findViewById(R.id.lessontitle);
	                       lessonSubject = (TextView) convertView.findViewById(R.id.lessonsubject);
	                       lessonDescr = (TextView) convertView.findViewById(R.id.lessondescr);

	                       // Optimization: Tag the row with it's child views, so we don't have to 
	                       // call findViewById() later when we reuse the row.
	                       convertView.setTag(new LessonViewHolder(lessonTitle, lessonSubject, lessonDescr, checkBox));

	                       // If CheckBox is toggled, update the lesson it is tagged with.
	                       checkBox.setOnClickListener( new View.OnClickListener() {
	                               // A click listener rather than a change listener: the
	                               // setChecked call further down in getView does not fire it, so
	                               // rebinding a recycled row never writes preferences; only a tap
	                               // by the user does.
	                               public void onClick(View v) {
	                                       CheckBox cb = (CheckBox) v;
	                                       // The tag is reset to the row's current Lesson on every
	                                       // getView call, so a recycled checkbox updates the
	                                       // lesson it now shows, not the one it was created for.
	                                       Lesson lesson = (Lesson) cb.getTag();
	                                       lesson.setChecked(cb.isChecked());
	                               }
	                       });
	               }
	               // Reuse existing row view
	               else {
	                       // Because we use a ViewHolder, we avoid having to call findViewById().
	                       LessonViewHolder viewHolder = (LessonViewHolder) convertView.getTag();
	                       checkBox = viewHolder.getCheckBox();
	                       lessonTitle = viewHolder.getLessonTitle();
	                       lessonSubject = viewHolder.getLessonSubject();
	                       lessonDescr = viewHolder.getLessonDescr();
	               }

	               // Tag the CheckBox with the Lesson it is displaying, so that we can
	               // access the Lesson in onClick() when the CheckBox is toggled.
	               checkBox.setTag(lesson); 

	               // Display Lesson data
	               checkBox.setChecked(lesson.isChecked());
	               lessonTitle.setText(lesson.getName());
	               lessonSubject.setText(lesson.getSubject());
	               lessonDescr.setText(lesson.getDescr());
	               
	               return convertView;
	       }
       }

	/**
	 * Holds a row's child views and is stored as the row's tag, so reused rows skip findViewById.
	 */
	private static class LessonViewHolder {
	       private CheckBox checkBox;
	       private TextView lessonTitle;
	       private TextView lessonSubject;
	       private TextView lessonDescr;
	       
	       public LessonViewHolder() {}
	       
	       public LessonViewHolder(TextView lessonTitle, TextView lessonSubject, TextView lessonDescr, CheckBox checkBox) {
	               this.checkBox = checkBox;
	               this.lessonTitle = lessonTitle;
	               this.lessonSubject = lessonSubject;
	               this.lessonDescr = lessonDescr;
	       }
	       
	       public CheckBox getCheckBox() {
	               return checkBox;
	       }

	       public void setCheckBox(CheckBox checkBox) {
	               this.checkBox = checkBox;
	       }

	       public TextView getLessonTitle() {
	               return lessonTitle;
	       }

	       public TextView getLessonSubject() {
	               return lessonSubject;
	       }

	       public TextView getLessonDescr() {
	               return lessonDescr;
	       }

	}
	
	// Class variables:
	private ArrayAdapter<Lesson> listAdapter ;
	private ListView mainListView;
	/**
	 * Lessons parsed from the server answer; null until parsed, and handed over across
	 * configuration changes through onRetainNonConfigurationInstance.
	 */
	private Lesson[] lessons;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	       super.onCreate(savedInstanceState);
	     
	       setContentView(R.layout.selectlessons);

	       mainListView = (ListView) findViewById( R.id.mainListView );
	       
	       // When item is tapped, toggle checked properties of CheckBox and Lesson.
	       mainListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
	               public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
	                       Lesson lesson = listAdapter.getItem(position);
	                       // toggleChecked stores the change; the row's checkbox is then set by
	                       // hand, and because a programmatic setChecked does not fire its click
	                       // listener, preferences are not written twice.
	                       lesson.toggleChecked();
	                       LessonViewHolder viewHolder = (LessonViewHolder) item.getTag();
	                       viewHolder.getCheckBox().setChecked(lesson.isChecked());
	               }
	       });
	       
	       // retrieve lessons from server (takes time...)!
	       SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
	       // Non-null only when the activity was recreated and the previous instance had already
	       // parsed the lessons, which avoids a second download.
	       lessons = (Lesson[]) getLastNonConfigurationInstance();
	       
	       if (lessons==null) {
		       try {
		    	   PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    	   // The task runs the request off the UI thread and passes the resulting Document
		    	   // to showLessons from onPostExecute on the UI thread.
		    	   ServerCommunicationTask comm = new ServerCommunicationTask(this,pkgInfo,this::showLessons);
		    	   // Three parameters make the task use the ServerCommunication constructor with
		    	   // username and password but no lesson or exercise id.
		    	   comm.execute("getlessons", settings.getString("username",""), settings.getString("password",""));
		       }
		       catch(Exception e) {
		    	   // Reached when the package info lookup or starting the task throws; the screen
		    	   // closes because no list can be shown.
		    	   String msg = "Datenübertragungsfehler, keine Internetverbindung";
		    	   Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
		    	   this.finish();
		       }
		       // Returns so that showLessons(null) below runs only with restored lessons; the
		       // listener calls showLessons later with the answer.
		       return;
	       }
	       showLessons(null);
	}
	
	/** Shows the lessons; with the server's answer (on the UI thread, once it is there) they are read from it first. */
	public void showLessons(Document doc) {
	       SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
	       
	       // Parsing happens only on the first call after a download; with restored lessons doc is
	       // null and is not read.
	       if (lessons==null) {
		       try {
				   XMLParser parser = new XMLParser();
				   String selectedLessonsIn = "," + settings.getString("lessons","")+",";
				   String selectedLessonsOut = "";
				   
				   // A null doc or a non-numeric id throws here or further down, and the catch
				   // then closes the screen.
				   NodeList nl = doc.getElementsByTagName("lesson");
				   lessons = new Lesson [nl.getLength()];
					
				   for (int i = 0; i < nl.getLength(); i++){
					   Element e = (Element) nl.item(i);
					   // The Lesson constructor reads its checked state from the stored list as it
					   // was before this method rewrites it.
					   lessons[i] = new Lesson( 
							   parser.getChildValue(e, "title").toString(),
							   parser.getChildValue(e, "subject").toString(),
							   parser.getChildValue(e, "descr").toString(),
							   parser.getChildValue(e, "keywords").toString(),
							   parser.getChildValue(e, "explanation").toString(),
							   Integer.parseInt(parser.getChildValue(e, "id")), this);
					   
					   // generate selected lessons string (verify against current dataset):
					   if(selectedLessonsIn.contains(","+Integer.parseInt(parser.getChildValue(e, "id"))+",")) {
						   // Collects each stored id that the server still returns, each with a
						   // leading comma, e.g. stored "3,9" with only lesson 3 returned gives
						   // ",3".
						   selectedLessonsOut += "," + Integer.toString(Integer.parseInt(parser.getChildValue(e, "id")));
					   }
				   }
				   
				   // write back selected lessons:
				   if(selectedLessonsOut.length() > 0 ) {
					   // Drops the first comma, so ",3,5" becomes "3,5"; an empty result is stored
					   // as "", which also clears ids the server no longer returns.
					   selectedLessonsOut = selectedLessonsOut.substring(1);
				   }
				   SharedPreferences.Editor editor = settings.edit();	
				   editor.putString("lessons", selectedLessonsOut);
				   editor.commit();
				   
		       }
		       catch(Exception e) {
		    	   // if something goes wrong while trying to get the data from the server, close this screen
		    	   String msg = "Datenübertragungsfehler, keine Internetverbindung";
		    	   Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG); 
				   toast.show();
				   this.finish();
				   return;
		       }
	       }
	       
	       // put results into ArrayAdapter, which is linked to ListView
	       ArrayList<Lesson> lessonList = new ArrayList<Lesson>();
	       // Copied into an ArrayList because the list from Arrays.asList is fixed-size and
	       // ArrayAdapter's add and remove would fail on it.
	       lessonList.addAll( Arrays.asList(lessons) );

	       listAdapter = new LessonArrayAdapter(this, lessonList);
	       mainListView.setAdapter( listAdapter );
	       
	    // if no lessons are selected, select 5 by default
		   if(settings.getString("lessons","").length() == 0) {
			   // Picks a random index five times with replacement, so a repeated pick leaves fewer
			   // than five checked, and setChecked(true) on an id already listed writes nothing;
			   // with no lessons the loop does not run.
			   for(int i=0; i< 5 && listAdapter.getCount() > 0; i++) {
				   Random r = new Random();
			       int rand = r.nextInt(listAdapter.getCount());
			       listAdapter.getItem(rand).setChecked(true);
			   }
			   // Redraws the rows so their checkboxes show the new checked flags.
			   listAdapter.notifyDataSetChanged();
		   }
	}
	
	/**
	 * Closes the screen; nothing is saved here because each checkbox change was already written.
	 */
	public void done(View view) {
		this.finish();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.selectlessons_menu, menu);
        return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (listAdapter == null) {
        	// the lessons are still on their way from the server
        	return false;
        }
        // Each branch changes the Lesson objects through setChecked, which rewrites the stored
        // list, and notifyDataSetChanged then redraws the rows from them.
        if (item.getItemId() == R.id.menu_selectrandom5lessons) {
        	// deselect all lessons
            for(int i=0; i< listAdapter.getCount(); i++) {
		        Lesson lesson = listAdapter.getItem(i);
		        lesson.setChecked(false);
            }
            listAdapter.notifyDataSetChanged();
        	// reset settings for lessons
			SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();	
			// Also drops any stored id that belongs to no shown lesson, which the unchecking loop
			// above cannot reach.
			editor.putString("lessons", "");
			editor.commit();
        	// select 5 lessons randomly
            for(int i=0; i < 5 && listAdapter.getCount() > 0; i++) {
     	       Random r = new Random();
    	       int rand = r.nextInt(listAdapter.getCount());
    	       listAdapter.getItem(rand).setChecked(true);
            }
            listAdapter.notifyDataSetChanged();
            Toast.makeText(getApplicationContext(), "Bis zu 5 Themenbereiche wurden zufällig ausgewählt", Toast.LENGTH_SHORT).show();
            return true;
        } else if (item.getItemId() == R.id.menu_selectalllessons) {
        	// reset settings for lessons
			SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();	
			// Starting from an empty list, each setChecked(true) below appends its id, so the
			// stored list ends up in adapter order, e.g. "3,5,7".
			editor.putString("lessons", "");
			editor.commit();
        	// select all lessons
            for(int i=0; i< listAdapter.getCount(); i++) {
		        Lesson lesson = listAdapter.getItem(i);
		        lesson.setChecked(true);
            }
            listAdapter.notifyDataSetChanged();
            Toast.makeText(getApplicationContext(), "Alle Themenbereiche wurden ausgewählt", Toast.LENGTH_SHORT).show();
            return true;
        } else if (item.getItemId() == R.id.menu_selectnolessons) {
        	// deselect all lessons
            for(int i=0; i< listAdapter.getCount(); i++) {
		        Lesson lesson = listAdapter.getItem(i);
		        lesson.setChecked(false);
            }
            listAdapter.notifyDataSetChanged();
        	// reset settings for lessons
			SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();	
			editor.putString("lessons", "");
			editor.commit();
            Toast.makeText(getApplicationContext(), "Alle Themenbereiche wurden abgewählt", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

	@Override
    public Object onRetainNonConfigurationInstance() {
    	// Returns null while the download is still running, in which case the recreated activity
    	// fetches the lessons again.
    	return lessons;
    }

}
