package com.solnerex.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class array {
        public static final int startcountarray=0x7f060000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f070008;
        public static final int buttonbackground=0x7f07000b;
        public static final int buttontextcolor=0x7f07000c;
        public static final int fallsleaf=0x7f070004;
        public static final int highlighttextcolor=0x7f07000a;
        public static final int linktextcolor=0x7f070009;
        public static final int orange=0x7f070006;
        public static final int orangecake=0x7f070002;
        public static final int peachdaiquiri=0x7f070003;
        public static final int pink=0x7f070005;
        public static final int pinkcake=0x7f070000;
        public static final int rosa=0x7f070001;
        public static final int white=0x7f070007;
    }
    public static final class drawable {
        public static final int didexercise_full_01=0x7f020000;
        public static final int didexercise_full_02=0x7f020001;
        public static final int didexercise_full_1_01=0x7f020002;
        public static final int didexercise_full_1_02=0x7f020003;
        public static final int didexercise_full_1_03=0x7f020004;
        public static final int didexercise_full_1_04=0x7f020005;
        public static final int didexercise_full_1_05=0x7f020006;
        public static final int didexercise_full_1_06=0x7f020007;
        public static final int didexercise_full_1_07=0x7f020008;
        public static final int didexercise_full_1_08=0x7f020009;
        public static final int didexercise_full_1_09=0x7f02000a;
        public static final int didexercise_partial_01=0x7f02000b;
        public static final int didexercise_partial_02=0x7f02000c;
        public static final int didexercise_partial_1_01=0x7f02000d;
        public static final int didexercise_partial_1_02=0x7f02000e;
        public static final int didexercise_partial_1_03=0x7f02000f;
        public static final int didexercise_partial_1_04=0x7f020010;
        public static final int didexercise_wrong_01=0x7f020011;
        public static final int didexercise_wrong_02=0x7f020012;
        public static final int didexercise_wrong_03=0x7f020013;
        public static final int didexercise_wrong_04=0x7f020014;
        public static final int didexercise_wrong_1_01=0x7f020015;
        public static final int didexercise_wrong_1_02=0x7f020016;
        public static final int didexercise_wrong_1_03=0x7f020017;
        public static final int didexercise_wrong_1_04=0x7f020018;
        public static final int didexercise_wrong_1_05=0x7f020019;
        public static final int didexercise_wrong_1_06=0x7f02001a;
        public static final int didexercise_wrong_1_07=0x7f02001b;
        public static final int didexercise_wrong_1_08=0x7f02001c;
        public static final int didexercise_wrong_1_09=0x7f02001d;
        public static final int ic_launcher=0x7f02001e;
        public static final int rectangle=0x7f02001f;
        public static final int solnerex=0x7f020020;
    }
    public static final class id {
        public static final int button_autouser=0x7f04001d;
        public static final int button_changesettings=0x7f04001b;
        public static final int button_displaystats=0x7f040010;
        public static final int button_doexercise=0x7f04000f;
        public static final int button_ok=0x7f040007;
        public static final int button_registeruser=0x7f04001e;
        public static final int button_save=0x7f040014;
        public static final int button_savesettings=0x7f040019;
        public static final int button_selectlesson=0x7f04000e;
        public static final int button_settings=0x7f04000c;
        public static final int button_settingstimetable=0x7f04000d;
        public static final int button_sleep=0x7f040011;
        public static final int button_stopsleep=0x7f040012;
        public static final int day1=0x7f040033;
        public static final int day1details=0x7f040034;
        public static final int day2=0x7f040027;
        public static final int day2details=0x7f040028;
        public static final int day3=0x7f040029;
        public static final int day3details=0x7f04002a;
        public static final int day4=0x7f04002b;
        public static final int day4details=0x7f04002c;
        public static final int day5=0x7f04002d;
        public static final int day5details=0x7f04002e;
        public static final int day6=0x7f04002f;
        public static final int day6details=0x7f040030;
        public static final int day7=0x7f040031;
        public static final int day7details=0x7f040032;
        public static final int doexerciselessonexplanation=0x7f040006;
        public static final int doexerciselessonhint=0x7f040005;
        public static final int doexerciselinearlayout=0x7f040004;
        public static final int label_goto_contactform=0x7f04000b;
        public static final int label_goto_settings=0x7f04000a;
        public static final int label_info=0x7f040008;
        public static final int label_password=0x7f040021;
        public static final int label_register_new_account=0x7f040009;
        public static final int label_settingsintro=0x7f04001c;
        public static final int label_settingstext=0x7f04001a;
        public static final int label_startcount=0x7f040024;
        public static final int label_timefrom=0x7f040035;
        public static final int label_timeuntil=0x7f040037;
        public static final int label_username=0x7f04001f;
        public static final int lessoncheckbox=0x7f040015;
        public static final int lessondescr=0x7f040018;
        public static final int lessonsubject=0x7f040017;
        public static final int lessontitle=0x7f040016;
        public static final int mainListView=0x7f040013;
        public static final int menu_autoupdate=0x7f040043;
        public static final int menu_displaystats=0x7f040041;
        public static final int menu_info=0x7f040042;
        public static final int menu_maxoutresetcurrentdaystartcount=0x7f04003f;
        public static final int menu_resetcurrentdaystartcount=0x7f04003e;
        public static final int menu_selectalllessons=0x7f040045;
        public static final int menu_selectlessons=0x7f040040;
        public static final int menu_selectnolessons=0x7f040046;
        public static final int menu_selectrandom5lessons=0x7f040044;
        public static final int menu_settings=0x7f04003c;
        public static final int menu_settingstimetable=0x7f04003d;
        public static final int password=0x7f040022;
        public static final int schedule=0x7f040026;
        public static final int showimages=0x7f040023;
        public static final int startcount=0x7f040025;
        public static final int statcount=0x7f04003b;
        public static final int statdate=0x7f04003a;
        public static final int statpercentage=0x7f040039;
        public static final int timefrom=0x7f040036;
        public static final int timeuntil=0x7f040038;
        public static final int timetabletimepicker1=0x7f040000;
        public static final int timetabletimepicker2=0x7f040001;
        public static final int timetablesavebutton=0x7f040002;
        public static final int timetablememo=0x7f040003;
        public static final int username=0x7f040020;
    }
    public static final class layout {
        public static final int info=0x7f030000;
        public static final int main=0x7f030001;
        public static final int selectlessons=0x7f030002;
        public static final int selectlessonsrow=0x7f030003;
        public static final int settings=0x7f030004;
        public static final int settingstimetable=0x7f030005;
        public static final int settingstimetabletime=0x7f030006;
        public static final int stats=0x7f030007;
        public static final int statsrow=0x7f030008;
    }
    public static final class menu {
        public static final int main_menu=0x7f090000;
        public static final int selectlessons_menu=0x7f090001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int button_autoupdate=0x7f050011;
        public static final int button_autouser=0x7f050019;
        public static final int button_changesettings=0x7f050016;
        public static final int button_displaystats=0x7f05000e;
        public static final int button_doexercise=0x7f05000d;
        public static final int button_info=0x7f050012;
        public static final int button_maxoutcurrentdaystartcount=0x7f05000b;
        public static final int button_nextexercise=0x7f050031;
        public static final int button_ok=0x7f050014;
        public static final int button_registeruser=0x7f05001a;
        public static final int button_resetcurrentdaystartcount=0x7f05000a;
        public static final int button_save=0x7f050015;
        public static final int button_savesettings=0x7f050013;
        public static final int button_selectalllessons=0x7f050023;
        public static final int button_selectlessons=0x7f05000c;
        public static final int button_selectnolessons=0x7f050024;
        public static final int button_selectrandom5lessons=0x7f050022;
        public static final int button_settings=0x7f050008;
        public static final int button_settingstimetable=0x7f050009;
        public static final int button_sleep=0x7f05000f;
        public static final int button_solveexercise=0x7f050030;
        public static final int button_stopsleep=0x7f050010;
        public static final int day1=0x7f050027;
        public static final int day2=0x7f050028;
        public static final int day3=0x7f050029;
        public static final int day4=0x7f05002a;
        public static final int day5=0x7f05002b;
        public static final int day6=0x7f05002c;
        public static final int day7=0x7f05002d;
        public static final int goto_contactform=0x7f050021;
        public static final int goto_settings=0x7f050020;
        public static final int info=0x7f05001e;
        public static final int password=0x7f05001c;
        public static final int register_new_account=0x7f05001f;
        public static final int schedule=0x7f050026;
        public static final int settingsintro=0x7f050018;
        public static final int settingsintro_alt=0x7f050017;
        public static final int showimages=0x7f05001d;
        public static final int startcount=0x7f050025;
        public static final int timefrom=0x7f05002e;
        public static final int timeuntil=0x7f05002f;
        public static final int title_activity_do_exercise=0x7f050007;
        public static final int title_activity_info=0x7f050006;
        public static final int title_activity_select_lessons=0x7f050004;
        public static final int title_activity_settings=0x7f050001;
        public static final int title_activity_settingstimetable=0x7f050002;
        public static final int title_activity_settingstimetabletime=0x7f050003;
        public static final int title_activity_stats=0x7f050005;
        public static final int username=0x7f05001b;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int ButtonStyle=0x7f080002;
        public static final int ExerciseDescrStyle=0x7f080006;
        public static final int ExerciseDetailsStyle=0x7f080005;
        public static final int ExerciseExplanationStyle=0x7f08000a;
        public static final int ExerciseGapCbStyle=0x7f080008;
        public static final int ExerciseGapTbStyle=0x7f080009;
        public static final int ExerciseLessonExplanationLinkStyle=0x7f08000b;
        public static final int ExerciseLessonExplanationStyle=0x7f08000c;
        public static final int ExerciseLessonLinkStyle=0x7f080003;
        public static final int ExerciseLessonStyle=0x7f080004;
        public static final int ExerciseTextStyle=0x7f080007;
        public static final int solnerexTheme=0x7f080001;
    }
}
