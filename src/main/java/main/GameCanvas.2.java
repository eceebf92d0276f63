package main;

import engine.GameListener;
import engine.MenuState;
import javax.microedition.lcdui.Image;

/**
 * Holds the game's fixed tables (quiz, item ids, zone records, quest texts, menu labels) and
 * starts the menu when constructed.
 */
public final class GameCanvas extends GameBase implements GameListener {

  //<editor-fold defaultstate="collapsed" desc="  一、图片素材 / 常量  ">
public MenuState menu = new MenuState(); 
    /**
     * Twelve slots, each null until an image is assigned.
     */
    private Image[] images2 = new Image[12];

    
    private String recordPrefix="JiXiaoLan"; 

    // quiz: each question is followed by its four answer choices
    private String[] menuItems={"Hỏi: Câu tiếp theo của câu: “Sàng tiền minh nguyệt quang”, là gì?","Bích Huyết Thanh Ngân Thương",
     "Ông mày ngủ ngon thế","Nghị thị địa thượng sương","Tư mã quang tạp cang","Hỏi: Ớ, ớ, ớ, câu tiếp theo là gì?",
     "Khúc hạng hướng thiên ca","Hồng chưởng bát thanh ba","Tịch mịch tại xướng ca","Vặt lông cho vào nồi","Hỏi: Câu tiếp theo của câu: “Sừ hòa nhật đương ngọ”là gì?",
     "Hồi gia mại đậu phụ","Mồ hôi rơi xuống ruộng","Lên núi đánh lão hổ","Hoàng hà nhập hải lưu","Hỏi: Câu tiếp sau của câu :“Nhật chiếu hương lô sinh tử yên”, là gì?",
     "Thuyền nhẹ đã qua vận trùng sơn","Nhật hướng bạch hạc thượng thanh thiên","Bán dạ trung thanh đáo khách thuyền","Dao khan bộc bố quải tiền xuyên",
     "Hỏi: Vế tiếp theo của câu :“Nam triều tứ bách bát thập tự” là gì:","Đa thiếu lầu đài yên vũ trung","Nhất cá hòa thượng nhất khẩu chung","Thuỷ thôn sơn quách tửu kỳ phong",
     "Gia tế vu vong cáo nãi ông","Hỏi: Ai là tác giả của Thiên Long bát bộ?","Kim Dung","Cổ Long","Lương Vũ Sinh","Lý Bạch","Hỏi: 4 tác phẩm dưới đây tác phẩm nào không nằm trong tứ đại danh bộ",
     "Tam quốc diễn nghĩa","Thủy Hử","Kim Bình Mai","Tây Du Ký","Hỏi: Thân phụ của Càn Long là ai?","Khang Hi","Ung Chính","Đa Nhĩ Cổn","Hoàng Thái Cực ",
     "Hỏi: Ai bị người đời xưng tụng là Tây độc ?","Âu Dương Phong","Hồng Thất Công","Nhất Đăng","Hoàng Dược Sư","Hỏi: Vũ khí của Quan Vũ là gì?","Bát trượng mâu sà",
     "Kích phương thiên hoa","AK47","Thanh long yển nguyệt đao","Hỏi: Dưới đây vị nào là võ tướng?","Qúach Gia","Đỗ Phủ","Kỉ Hiểu Lam","Điền Vĩ",
     "Hỏi: Dưới đây vị nào là quan văn?","Kỷ Hiểu Lam","Úy Trì Kính Đức","Bàng Bái","Nhạc Phi","Hỏi: Tiêu thiên khuyển là vật nuôi của ai?","Nhị Lang Thần",
     "Tôn Ngộ Không","Quan âm bồ tát","Trư bát giới","Hỏi: Một Kg bông và 1 cân sắt cái nào nặng hơn?","Nặng như nhau","Bông nặng hơn","Sắt nặng hơn",
     "Đều không nặng","Hỏi: Ai bị gọi là thiên cổ đệ nhất tham quan?","Kỷ Hiểu Lam","Bao Chửng","Lưu Dung","Hòa Thân","Hỏi: Duyệt Vi Thảo Đường là thư phòng của ai?",
     "Hòa Thân","Càn Long","Lưu Dung","Kỷ Hiểu Lam","Hỏi: Hoàng đế khai quốc triều Minh là ai?","Lý Tự Thành","Trư Ngộ Năng","Chu Nguyên Chương",
     "Chu Doãn Văn","Hỏi: Tự của Gia Cát Lượng là gì?？","Khổng Minh","Công Cẩn","Thanh Vân","Vân Trường","Hỏi: Vũ khí sở trường của Kỷ Hiểu Lam?",
     "Điếu thuốc kỷ đại","Gậy răng sói","Long tuyền bảo kiếm","Phán quan bút","Hỏi: Ai chạy nhanh nhất trong lịch sử?","Kỷ Hiểu Lam","Tiểu Nguyệt","Tào Tháo","Mạc Sầu"};
    // index of the right choice for each quiz question
    private int[] correctAnswers = {2,0,1,3,0,0,2,1,0,3,3,0,0,1,3,3,2,0,0,2};
     
    private  int menuX=0;
    private  int menuY=0;
    /**
     * The quiz stores 20 questions in 100 strings, matching the 20 entries of correctAnswers.
     * Question q is menuItems[q*5], and its right choice is menuItems[q*5+1+correctAnswers[q]].
     * For q=0 that is index 3.
     */
    private  int correctCount=0;

  /**
   * Row n holds ids n*100+k, except row 0, which holds only 1. Row 2 has 16 entries, and 202 and
   * 203 each appear twice in it.
   */
  private int[][]itemIds={
      {1},
      {101,102,103,104,105,106,107,108},
      {201,202,203,202,203,204,205,206,207,208,209,210,211,212,213,214},
      {301},{401,402},{501,502},
      {601,602,603,604,605,606,607,608,609,610,611,612,613,614,615,616,617,618,619,620}};
     /**
      * Seven coordinate pairs, the same count as the itemIds rows and bossZones groups.
      */
     private int hitMap[][]={{53,200},{139,209},{42,132},{108,107},{151,143},{144,54},{48,55}};
     /**
      * Thirty-five entries. Each one is the first id of an itemIds row (1, 101, 201 … 601), never
      * an id from inside a row.
      */
     private int[] dropTable={1,201,1,1,101,101,101,101,1,101,
                              201,201,1,201,301,301,301,301,201,401,
                              401,501,401,301,401,501,501,401,601,501,
                              601,601,601,601,501};
    private int attackPower=0;
    private byte attackKind=0;
    private int subIndex=0;    
//菜单
     private String[] menuLabels={"Nâng Cấp","Thông tin nhân vật","Học tập chiêu thức","Trang thiết bị vũ khí","Vật phẩm đạo cụ","Mục tiêu nhiệm vụ"};
    private int cursorIndex=0;
    private int bonusLevel=0;
    private int[] bonusValues={0,0,0,0};
    private int cursor3=0;
    private int scrollOffset=0;
 
   
    private String[] categoryNames={"Vũ khí", "Trang bị", "Trang sức"};
     private boolean dialogOpen2=false;
    private String[] itemCategories={"Vật phẩm","Đạo cụ"};
    private int categoryIndex=0; 
    /**
     * Twenty strings, read as ten pairs: a title at an even index and its text at the odd index
     * after it. The first and last pairs are empty strings.
     */
    private String[] messages={"","","Trừ hại cho dân1","Rời Kỷ phủ đến Hà Gian diệt trừ sơn tặc !","Trừ hại cho dân2","Rời Kỷ phủ đến Hà gian diệt trừ sơn tặc !","Vào kinh ứng thí","Rời Kỷ phủ đi qua Phong Lâm đạo đến kinh thành !","Kim bảng đề danh","Kim bảng đề danh. Tiến đến kinh thành tìm kiếm Khảo Quan trả lời câu hỏi của Khảo quan.","Kim bảng đề danh","Nhận thưởng của Hoàng thượng.","Điều tra thủ phạm","Điều tra thủ phạm",
"Du thuyết Mạc Sầu","Du thuyết Mạc Sầu","Giải cứu Hiểu Nguyệt","Giải cứu Hiểu Nguyệt","",""};
    private boolean[] flags2={false,false,false};
    private int optionsState=0;
    private int chainIndex=0;            
    private byte bossKind=0;

    /**
     * Seven groups, one for each itemIds row. Each row holds one or two six-int records. A
     * record's third int is an id from its group's hundred (group 1 uses 101–108), or 0 for none.
     * Its fourth int is always 0 or 1. Rows of 6 and 12 ints are mixed, so code reading a second
     * record has to allow for rows that stop after the first.
     */
    private int[][][] bossZones={
              {{320,208,0,0,0,0},{320,208,0,0,0,0},{320,208,0,0,0,0}},
              {{479,303,102,0,0,303,0,303,0,1,0,0},
                  {717,303,103,0,0,239,0,303,101,1,480,303},
                  {958,303,104,0,0,591,0,239,102,1,720,303},
                   {477,220,105,0,0,303,0,591,103,1,960,303},
                    {477,262,106,0,0,431,0,303,104,1,480,255},
                  {718,219,107,0,0,303,0,431,105,1,480,303},
                  {958,185,108,0,0,303,0,303,106,1,720,255}, 
                  {718,265,0,0,0,0,0,303,107,1,960,223},
                  {958,303,104,0,0,591,0,239,102,1,720,303}
              },
              {  {0,287,0,0,0,0,480,287,202,0,0,271},
                 {0,271,201,1,480,287,720,271,203,0,0,271},
                  {0,271,202,1,720,271,480,271,204,0,0,271},
                   {0,271,203,1,480,271,960,271,205,0,0,271},
                    {0,271,204,1,960,271,720,143,206,0,0,127},
                  {0,127,205,1,720,143,960,271,207,0,0,911},
                  {0,911,206,1,960,271,720,815,209,0,0,271}, 
                  {720,271,207,0,0,79},{0,271,207,1,720,815,720,271,210,0,0,271},
                  {0,271,209,1,720,271,480,271,211,0,0,527},
                  {0,527,210,1,480,271,720,207,212,0,0,95},
                  {0,95,211,1,720,207,0,911,213,1,480,175},
                  {480,175,212,0,0,911,480,591,214,0,0,271},
                  {0,271,213,1,480,591,480,271,0,0,0,0},
                   {0,271,213,1,480,591,480,271,0,0,0,0}
                  },
              {    {608,287,0,0,0,0},{608,287,0,0,0,0}},
                {     {0,271,0,0,0,0,480,271,402,0,0,271},
                   {0,271,401,1,480,271,480,271,403,0,0,271},
                    {0,271,402,1,480,271,720,271,404,0,0,271},
                     {0,271,403,1,720,271,720,175,405,0,0,175},
                      {0,175,404,1,720,175,720,271,406,0,0,911},
                    {0,911,405,1,720,271,480,447,407,0,0,239},
                   {0 ,239,406,1,480,447,1200,239,408,0,0,143},
                   {0,143,407,1,1200,239,720,911,409,0,0,271},
                    {0,271,408,1,720,911,480,175,410,0,0,271},
                     {0,271,409,1,480,175,960,271,411,0,0,271},
                  {0,271,410,1,960,271,720,271,412,0,0,255},
                  {0,255,411,1,720,271,720,255,413,0,0,287},
                  {0,287,412,1,720,255,960,287,414,0,0,271},
                  {0,271,413,1,960,287,720,271,415,0,0,271},
                  {0,271,414,1,720,271,480,271,0,0,0,0}
                  }, 
                {   {0,271,0,0,0,0,480,271,502,0,0,271},
                   {0,271,501,1,480,271,480,271,503,0,0,191},
                 {0,191,502,1,480,271,720,191,504,0,0,591},
                {0,591,503,1,720,191,320,239,505,0,0,271},
                   {0,271,504,1,320,239,720,271,506,0,0,271},
                    {0,271,505,1,720,271,960,271,507,0,0,271},
                     {0,271,506,1,960,271,720,271,508,0,0,239},
                      {0,239,507,1,720,271,480,911,510,0,0,239},
                    {480,271,508,0,0,911},
                {0,239,508,1,480,911,720,239,511,0,0,271},
                {0,271,510,1,720,239,720,271,512,0,0,239},
                {0,239,511,1,720,271,960,239,513,0,0,175},
                 {0,175,512,1,960,239,720,271,514,0,0,591},
                  {0,591,513,1,720,271,720,175,515,0,0,271},
                   {0,271,514,1,720,175,720,271,516,0,0,271},
                    {0,271,515,1,720,271,720,271,517,0,0,271},
               {0,271,516,1,720,271,480,271,0,0,0,0}},
                 {   {480,271,0,0,0,0,0,239,602,1,960,239},
                   {960,239,601,0,0,239,0,239,603,1,480,207},
                 {480,207,602,0,0,239,480,671,604,0,0,271},
                {0,271,603,1,480,671,1200,223,605,0,0,143},
                 {0,143,604,1,1200,223,0,671,606,1,1200,159},
                    {1200,159,605,0,0,671,0,239,607,1,480,207},
                     {480,207,606,0,0,239,0,671,608,1,1920,129},
                      {1920,129,607,0,0,671,0,319,609,1,480,671},
                    {480,671,608,0,0,319,0,207,610,1,1920,223},
                {1920,223,609,0,0,207,0,223,611,1,1200,175},
                {1200,175,610,0,0,223,0,271,612,1,480,911},
                {480,911,611,0,0,271,480,95,613,0,0,271},
                {0,271,612,1,480,95,1200,255,614,0,0,271},
                {0,271,613,1,1200,255,1200,271,615,0,0,1231},
                {0,1231,614,1,1200,271,0,95,617,1,720,271},
                 {0,271,615,1,240,431},
                  {720,271,615,0,0,95,0,271,618,1,480,159},
                   {480,159,617,0,0,271,0,911,619,1,720,271},
                    {720,271,618,0,0,911,0,271,620,1,1200,1231},
                 {1200,1231,620,0,0,271},{1200,1231,620,0,0,271},
                {1200,1231,620,0,0,271},{1200,1231,620,0,0,271}}
        };
    private int gameMode=0;
    private int  offsetY=0;
    /**
     * The first row lists eight ids, one for each of the eight rows that follow. Those rows hold
     * one or two five-int records each. 279-40 is 239.
     */
    private int  enemyPaths[][]={
     {104,107,205,206,207,212,407, 408},
     {0,357,591,1,0,0,462,591,5,60},
     {0,95,97,0,0,0,156,97,1,0},
     {0,19,96,1,0},{0,33,271,0,0},
     {0,48,78,2,0,0,701,78,5,80},
     {0,456,205,5,80},
     {0,1169,  279-40,4,0},
     {0,696,301,5,80,0,699,173,3,0}};
     private  byte flashFrame=0; 
     private int   bannerTimer=0;
     private int  animFrame=0; 

      private String[] commandLabels={"Bắt đầu trò chơi","Công cụ ","Trợ giúp","Về trò chơi","GỬI TẶNG GAME","Thoát game"};  
      private int giftX=0;
      private int giftY=0;
      private int giftW=0;
      private int giftH=0; 
      private int choice=0;
//</editor-fold>
  
 
   /**
     * 构造函数，初始化游戏。
     */
    public GameCanvas() {
        byte[] steps = {1, 2, 3, 5, 5, 6, 7, 8};
        String[] menuTabs = {"精品游戏推荐","《少林II》","《情剑天涯》"};
        String[] menuTabs_c = {"秘籍","人物信息","特殊技能","装备","道具","任务查询","天降财神","金币对换"};
        
        DataStore.init();
         
        menu.start("menu", true, 1);
    }


}
