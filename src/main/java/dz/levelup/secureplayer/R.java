package dz.levelup.secureplayer;

public final class R {

	private R() {
	}
	
    public static final class anim {
		private anim() {
		}
		
		public static int clinical_enter = 2130771992;
        public static int clinical_exit = 2130771993;
    }
    
    public static final class color {
		private color() {
		}
		
		public static int accent = 2131034137;
        public static int accent_disabled = 2131034138;
        public static int accent_disabled_text = 2131034139;
        public static int accent_ink = 2131034140;
        public static int accent_line = 2131034141;
        public static int accent_pressed = 2131034144;
        public static int accent_soft = 2131034145;
        public static int blue_400 = 2131034152;
        public static int btn_primary_text = 2131034159;
        public static int danger = 2131034164;
        public static int emerald_400 = 2131034169;
        public static int finish_content = 2131034172;
        public static int gold_400 = 2131034175;
        public static int ink700 = 2131034178;
        public static int ink800 = 2131034179;
        public static int ink850 = 2131034180;
        public static int ink900 = 2131034181;
        public static int ink950 = 2131034182;
        public static int line = 2131034183;
        public static int line_strong = 2131034184;
        public static int nav_item_content = 2131034197;
        public static int ripple_light = 2131034208;
        public static int success = 2131034215;
        public static int text_hi = 2131034222;
        public static int text_low = 2131034223;
        public static int text_mid = 2131034224;
        public static int text_primary = 2131034225;
        public static int text_secondary = 2131034226;
    }
    
    public static final class drawable {
		private drawable() {
		}
		
		public static int bg_badge_completed = 2131165263;
        public static int bg_badge_current = 2131165264;
        public static int bg_badge_pending = 2131165265;
        public static int bg_bottom_nav = 2131165266;
        public static int bg_btn_primary = 2131165267;
        public static int bg_btn_quiet = 2131165268;
        public static int bg_btn_secondary = 2131165269;
        public static int bg_card_surface = 2131165270;
        public static int bg_chip = 2131165271;
        public static int bg_count_pill = 2131165272;
        public static int bg_cover_placeholder = 2131165273;
        public static int bg_curriculum_completed = 2131165274;
        public static int bg_curriculum_current = 2131165275;
        public static int bg_curriculum_pending = 2131165276;
        public static int bg_date_tile = 2131165277;
        public static int bg_empty_tile = 2131165278;
        public static int bg_eyebrow_pill = 2131165279;
        public static int bg_hero = 2131165280;
        public static int bg_icon_tile = 2131165281;
        public static int bg_input = 2131165282;
        public static int bg_nav_active = 2131165283;
        public static int bg_note_editor = 2131165284;
        public static int bg_progress_success = 2131165285;
        public static int bg_progress_track = 2131165286;
        public static int bg_radar_avatar = 2131165287;
        public static int bg_radar_calendar_tile = 2131165288;
        public static int bg_radar_card = 2131165289;
        public static int bg_radar_collapsed = 2131165290;
        public static int bg_scrim_hero = 2131165291;
        public static int bg_scrim_login = 2131165292;
        public static int bg_segment_container = 2131165293;
        public static int bg_segment_selected = 2131165294;
        public static int bg_sheet = 2131165295;
        public static int bg_skeleton_bar = 2131165296;
        public static int bg_state_panel = 2131165297;
        public static int bg_update_banner = 2131165298;
        public static int bg_watermark = 2131165299;
        public static int course_artwork = 2131165308;
        public static int cursor_accent = 2131165309;
        public static int ic_arrow_right = 2131165310;
        public static int ic_brand_mark = 2131165311;
        public static int ic_levelup_app = 2131165318;
        public static int ic_lock = 2131165319;
        public static int ic_shield_check = 2131165320;
        public static int ic_spark = 2131165321;
        public static int ic_v2_back = 2131165322;
        public static int ic_v2_calendar = 2131165323;
        public static int ic_v2_check = 2131165324;
        public static int ic_v2_courses = 2131165325;
        public static int ic_v2_document = 2131165326;
        public static int ic_v2_home = 2131165327;
        public static int ic_v2_next = 2131165328;
        public static int ic_v2_pending = 2131165329;
        public static int ic_v2_play = 2131165330;
        public static int ic_v2_search = 2131165331;
    }
    
    public static final class font {
		private font() {
		}
		
		public static int archivo = 2131230720;
    }
    
    public static final class id {
		private id() {
		}
		
		public static int attachmentsContainer = 2131296318;
        public static int attachmentsLabel = 2131296319;
        public static int brandHeader = 2131296323;
        public static int catalogContent = 2131296325;
        public static int catalogDataContent = 2131296326;
        public static int catalogEmpty = 2131296327;
        public static int catalogHero = 2131296328;
        public static int catalogLoading = 2131296329;
        public static int catalogNoResults = 2131296330;
        public static int catalogRoot = 2131296331;
        public static int catalogScroll = 2131296332;
        public static int catalogSearch = 2131296333;
        public static int catalogStatus = 2131296334;
        public static int completedCount = 2131296340;
        public static int courseCardsContainer = 2131296343;
        public static int courseCategory = 2131296344;
        public static int courseCover = 2131296345;
        public static int coursePlaceholder = 2131296346;
        public static int courseProgress = 2131296347;
        public static int courseProgressBar = 2131296348;
        public static int courseScroll = 2131296349;
        public static int courseTitle = 2131296350;
        public static int coursesSection = 2131296351;
        public static int curriculumContainer = 2131296352;
        public static int curriculumIcon = 2131296353;
        public static int curriculumMeta = 2131296354;
        public static int curriculumProgress = 2131296355;
        public static int curriculumProgressBar = 2131296356;
        public static int curriculumState = 2131296357;
        public static int curriculumTitle = 2131296358;
        public static int emptyMessage = 2131296367;
        public static int emptyTitle = 2131296368;
		public static int featuredCard = 2131296372;
        public static int featuredCover = 2131296373;
        public static int featuredCta = 2131296374;
        public static int featuredPercent = 2131296375;
        public static int featuredPlaceholder = 2131296376;
		public static int featuredProgress = 2131296377;
        public static int featuredSubtitle = 2131296378;
        public static int featuredTitle = 2131296379;
        public static int finishButton = 2131296380;
        public static int finishLabel = 2131296381;
        public static int formationCount = 2131296383;
        public static int formationPromoCard = 2131296384;
        public static int formationRadar = 2131296385;
        public static int generateSummary = 2131296387;
        public static int identifier = 2131296394;
        public static int loginButton = 2131296403;
        public static int loginCard = 2131296404;
        public static int loginContent = 2131296405;
        public static int loginForm = 2131296406;
        public static int loginProgress = 2131296407;
        public static int motion_progress_animator = 2131296410;
        public static int navCourses = 2131296412;
        public static int navHome = 2131296413;
        public static int navUpcoming = 2131296414;
        public static int nextButton = 2131296416;
        public static int noteEditor = 2131296419;
        public static int noteStatus = 2131296420;
        public static int notesPanel = 2131296421;
        public static int password = 2131296428;
        public static int playerBack = 2131296429;
        public static int playerCourseTitle = 2131296430;
        public static int playerErrorAction = 2131296431;
        public static int playerHost = 2131296432;
        public static int playerLoading = 2131296433;
        public static int playerModule = 2131296434;
        public static int playerRoot = 2131296435;
        public static int playerStatus = 2131296436;
        public static int playerVideoDescription = 2131296437;
        public static int playerVideoTitle = 2131296438;
        public static int previousButton = 2131296439;
        public static int programmePanel = 2131296440;
        public static int promoClose = 2131296443;
        public static int promoCta = 2131296444;
        public static int promoMeta = 2131296445;
        public static int promoProof = 2131296446;
        public static int promoReason = 2131296447;
        public static int promoReminder = 2131296448;
        public static int promoTitle = 2131296449;
        public static int promoTrainerAvatar = 2131296450;
        public static int promoTrainerInitials = 2131296451;
        public static int promoTrainerName = 2131296452;
        public static int radarTitle = 2131296453;
        public static int reloadNote = 2131296455;
        public static int retryButton = 2131296457;
        public static int saveNote = 2131296460;
        public static int statsStrip = 2131296486;
		public static int status = 2131296487;
        public static int studyNotes = 2131296488;
        public static int studyProgramme = 2131296489;
        public static int studySummary = 2131296490;
        public static int summaryPanel = 2131296493;
        public static int summaryStatus = 2131296494;
        public static int summaryText = 2131296495;
		public static int upcomingContainer = 2131296523;
        public static int upcomingCount = 2131296524;
        public static int upcomingDay = 2131296525;
        public static int upcomingMeta = 2131296526;
        public static int upcomingMonth = 2131296527;
        public static int upcomingSection = 2131296528;
        public static int upcomingTitle = 2131296529;
        public static int updateBanner = 2131296530;
		public static int videoCount = 2131296532;
        public static int videoFrame = 2131296533;
        public static int watermark = 2131296539;
		public static int welcome = 2131296540;
    }
    
    public static final class layout {
		private layout() {
		}
		
		public static int activity_catalog = 2131492892;
        public static int activity_main = 2131492893;
		public static int activity_secure_player = 2131492894;
        public static int item_course_card = 2131492898;
        public static int item_curriculum_video = 2131492899;
        public static int item_upcoming_course = 2131492900;
    }
    
    public static final class style {
		private style() {
		}
		
		public static int AppTheme = 2131623941;
        public static int Button = 2131624098;
        public static int Button_Primary = 2131624099;
        public static int Button_Quiet = 2131624100;
        public static int Button_Secondary = 2131624101;
        public static int Text = 2131624129;
        public static int Text_Body = 2131624130;
        public static int Text_Display = 2131624131;
        public static int Text_Eyebrow = 2131624132;
        public static int Text_H1 = 2131624133;
        public static int Text_H2 = 2131624134;
        public static int Text_H3 = 2131624135;
        public static int Text_Label = 2131624136;
        public static int Text_Micro = 2131624137;
        public static int Text_Small = 2131624138;
        public static int Widget_LevelUp_EditText = 2131624301;
    }
    
    public static final class xml {
		private xml() {
		}
		
		public static int attachment_paths = 2131755008;
        public static int data_extraction_rules = 2131755009;
    }
}
