/*
 * Holds the game's fixed display text: menu labels, tips, trade options, lore descriptions and the
 * about text. Each string table is a package-level static array that other classes index by
 * position. The version shown in the about text is read from the MIDlet's application properties
 * when the class loads.
 */
package app.battle;

import app.sprite.Game2;

public final class GameStrings {
	static final String[] mainMenuItems = {
			"Chơi mới", "Tiếp tục", "Cài đặt", "Trợ giúp", "Thông tin",
			"Rời khỏi trò chơi", "Thêm Trò chơi"
	}; 
	static final String[] tips = {
			"Tràn bộ nhớ, xin tắt âm nhạc",
			"Nhân vật đẳng cấp cao nhất là level 40",
			"Trước Mỗi cuộc chiến Xin khôi phục máu cùng ma pháp \u0111\u00e2\u0300y",
			"Một lần nữa đọc lưu trữ hoặc tiến vào địa đồ giết hết quái vật tại chỗ phục sinh",
			"Kỹ năng và đòn công kích bình thường đều gây ra liên kích",
			"Kiên nhẫn đi train level , không nên gấp gáp",
			"Hợp lý vận dụng kỹ năng hôn mê có thể cho chiến đấu nhẹ nhõm",
			"Không nên quên thăng cấp kỹ năng có thể dùng đánh bại đối thủ",
			"Ly khai thôn trước xin mang bên trên sung túc dược phẩm",
			"Căn cứ lever mà mặc đồ phù hợp"
	};
	
	private static String VERSION = "v1.0.0";
	static {
		// Replaces the default with the `MIDlet-Version` application property; this block sits
		// above `aboutText`, and static initialisers run in source order, so the about text
		// already uses the property value.
		VERSION = Game2.canvas.midlet.getAppProperty("MIDlet-Version");
	}
	/**
	 * Default name for the player character.
	 */
	static String defaultName = "Liễu Trục Lãng";
	/**
	 * Labels for the three movement speed settings, slowest first.
	 */
	static final String[] speedLabels = { "Bình thường", "Trong nhanh chóng", "Rất nhanh" };
	/** Options menu */
	static final String[] optionMenuItems = { "Lưu trò chơi", "Thêm lưu trữ", "Cài đặt âm thanh", "Tốc độ di chuyển", "Trở về menu chính" };
	static {
		String[] labels = { "Thuộc tính", "Vật phẩm", "Kỹ năng", "Hệ thống" };
	}
	/**Props  category name*/
	static final String[] itemCategories = { "Thảo dược", "Trang bị", "Vật phẩm Nhiệm vụ", "Bảo thạch" };
	/** Info and upgrade labels */
	static final String[] levelInfoLabels = { "Thông tin", "Thăng cấp", "Thông tin cấp tiếp theo" };
	/** Trade page */
	static final String[] tradeActions = { "Mua", "Bán" };
	/**
	 * Purchase quantities offered in order: 1, 5 and 10.
	 */
	static final String[] buyOptions = { "Mua 1 cái", "Mua 5 cái", "Mua 10 cái" };
	/**
	 * Sell quantities in order: 1, 5, 10 or the whole stack.
	 */
	static final String[] sellOptions = { "Bán đi 1 cái", "Bán đi 5 cái", "Bán đi 10 cái", "Bán đi toàn bộ" };

	/** Lore descriptions */
	static final String[] descriptions = {
			"Chúc Long: \n mặt người thân rắn , trong miệng hàm đèn cầy , tại Tây Bắc không ngày nào sáng. Truyền thuyết hắn uy lực cực lớn , trợn mắt lúc Phổ Thiên Quang Minh , tức là ban ngày; nhắm mắt lúc thiên hôn địa ám , tức là đêm tối",
			"Dạ Xoa: \n âm phủ có quỷ quái sinh, dân gian trong truyền thuyết đồn , toàn thân đều hắc , cầm trong tay xiên s\u0103\u0301t , mặt dữ tợn đáng sợ",
			"Khai Minh Thú: \n núi Côn Lôn thủ hộ thần , phục thị Tây Vương Mẫu Linh Thú , có  năng lực thấy rõ vạn vật đoán trước tương lai ",
			"Cùng Kỳ: \n bên ngoài giống con cọp , chiều dài một đôi cánh , thích ăn người ,đầu dị thú",
			"Alsophila: \n Thời Đại Thái Cổ thực vật cực lớn , cho đến tận nay có số ít còn sống sót , bởi vì mắt thấy Địa Cầu biến thiên , truyền thuyết hắn có linh lực cực lớn ,tồn tại cùng chúng ta sinh hoạt",
			"Sơn Hải kinh: \n Tiền Tần sách cổ , Có ...rất nhiều truyền thuyết truyền lưu đến nay; phần lớn trò chơi cũng đều lấy từ đó",
			"Cửu Vĩ Hồ: \n sinh non nhất sống ở nước ta kỳ thú . Trong truyền thuyết , Cửu Vĩ Hồ ra , chính là thế đem đại loạn chi giống như",
			"Gió Tiêu Tiêu Dịch Thủy Hàn , tráng sĩ vừa đi không trở lại --- sử ký ・ thích khách liệt truyện"
	};
	/**
	 * Built once at class load from `VERSION`, so a later change to `VERSION` does not reach this
	 * text.
	 */
	static final String aboutText  = new StringBuffer().append("Tiên Ma kỳ duyên truyện - thương ngấn chi lệ \n phiên bản").append(VERSION).append("\n")
	.append("Example Studio \n")
	.append("games.example\n")
	.append("Phục vụ khách hàng hòm thư: \n")
	.append("support@games.example\n")
	.append("Phục vụ khách hàng điện thoại: \n")
	.append("000-00000000\n")
.toString();
	
}
