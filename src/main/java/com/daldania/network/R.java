package com.daldania.network;

public final class R {
	private R() {}
	public static final class color {
		private color() {}
		public static final int accent_danger = 2131034137;
		public static final int accent_green = 2131034138;
		public static final int accent_green_soft = 2131034139;
		public static final int accent_indigo = 2131034140;
		public static final int accent_warning = 2131034143;
		public static final int bg_base = 2131034150;
		public static final int bg_card = 2131034151;
		public static final int bg_card_inner = 2131034152;
		public static final int bg_header = 2131034153;
		public static final int border_light = 2131034154;
		public static final int bottom_nav_colors = 2131034155;
		public static final int primary = 2131034874;
		public static final int primary_dark = 2131034875;
		public static final int primary_soft = 2131034880;
		public static final int text_body = 2131034897;
		public static final int text_primary = 2131034898;
		public static final int text_sub = 2131034899;
		public static final int text_white = 2131034900;
	}

	public static final class drawable {
		private drawable() {}
		public static final int bg_avatar_circle = 2131165305;
		public static final int bg_btn_amber = 2131165306;
		public static final int bg_btn_green = 2131165307;
		public static final int bg_btn_outline = 2131165308;
		public static final int bg_btn_primary = 2131165309;
		public static final int bg_card = 2131165310;
		public static final int bg_card_inner = 2131165311;
		public static final int bg_emblem = 2131165312;
		public static final int bg_gps_pill = 2131165313;
		public static final int bg_hero_banner = 2131165314;
		public static final int bg_input = 2131165315;
		public static final int bg_login_canvas = 2131165316;
		public static final int bg_role_pill = 2131165317;
		public static final int bg_tab_bar = 2131165318;
		public static final int ic_add = 2131165332;
		public static final int ic_areas = 2131165333;
		public static final int ic_backup = 2131165335;
		public static final int ic_bell = 2131165336;
		public static final int ic_cli = 2131165344;
		public static final int ic_history = 2131165346;
		public static final int ic_logout = 2131165348;
		public static final int ic_network = 2131165356;
		public static final int ic_phone = 2131165357;
		public static final int ic_radar = 2131165358;
		public static final int ic_refresh = 2131165359;
		public static final int ic_shield = 2131165361;
		public static final int ic_tickets = 2131165362;
		public static final int ic_users = 2131165363;
		public static final int ic_wallet = 2131165364;
	}

	public static final class id {
		private id() {}
		public static final int bottomNav = 2131230807;
		public static final int btnHdrBell = 2131230809;
		public static final int btnHdrCall = 2131230810;
		public static final int btnHdrLogout = 2131230811;
		public static final int btnHdrRefresh = 2131230812;
		public static final int btnIncomingDismiss = 2131230813;
		public static final int btnIncomingView = 2131230814;
		public static final int btnLoginSubmit = 2131230815;
		public static final int btnModeRegister = 2131230816;
		public static final int btnModeSignIn = 2131230817;
		public static final int btnRegSubmit = 2131230818;
		public static final int cardIncomingAlert = 2131230821;
		public static final int contentContainer = 2131230842;
		public static final int etLoginPass = 2131230890;
		public static final int etLoginUser = 2131230891;
		public static final int etRegDistrict = 2131230892;
		public static final int etRegName = 2131230893;
		public static final int etRegPass = 2131230894;
		public static final int etRegPhone = 2131230895;
		public static final int etRegUser = 2131230896;
		public static final int flHdrAvatar = 2131230911;
		public static final int flHdrBell = 2131230912;
		public static final int ivHdrAvatar = 2131230943;
		public static final int llHdrTitleArea = 2131230956;
		public static final int panelLogin = 2131231049;
		public static final int panelRegister = 2131231050;
		public static final int pbAuthLoading = 2131231059;
		public static final int spRegRole = 2131231113;
		public static final int swipeRefresh = 2131231135;
		public static final int tvAuthError = 2131231185;
		public static final int tvHdrAvatarInitials = 2131231186;
		public static final int tvHdrBellBadge = 2131231187;
		public static final int tvHdrGps = 2131231188;
		public static final int tvHdrLiveSync = 2131231189;
		public static final int tvHdrRoleBadge = 2131231190;
		public static final int tvHdrTitle = 2131231191;
		public static final int tvHdrUserSub = 2131231192;
		public static final int tvIncomingMsg = 2131231193;
		public static final int tvIncomingPill = 2131231194;
		public static final int tvIncomingTitle = 2131231195;
		public static final int tvWhatsappSupport = 2131231196;
	}

	public static final class layout {
		private layout() {}
		public static final int activity_login = 2131427356;
		public static final int activity_main = 2131427357;
	}

	public static final class mipmap {
		private mipmap() {}
		public static final int ic_launcher = 2131558400;
	}

	public static final class string {
		private string() {}
		public static final int app_name = 2131689500;
		public static final int app_subtitle = 2131689501;
		public static final int hotline_phone = 2131689526;
	}

	public static final class style {
		private style() {}
		public static final int Theme_DaldaniaNetwork = 2131755636;
		public static final int DaldaniaDialogTheme = 2131755751;
	}
}
