/*
 * Holds the app's shared string constants: a base address, path strings that begin with a slash,
 * request parameter names, response field names, and a few display messages and page addresses.
 * Every member is an implicitly public static final String. Classes read them as Constants.X, or
 * by bare name if they implement the interface. Nothing here holds state or runs logic, so
 * correctness rests on each value matching the expected key or path exactly, character for
 * character. Several values repeat under different names, so the name chosen at a call site does
 * not by itself change the text sent.
 */
package com.norbelor.second.utils;

/**
 * Each field is a compile-time constant String, so the compiler copies its value into every class
 * that uses it. After changing a value, recompile all users, or their copied text stays old. The
 * same property lets these names serve as switch case labels and annotation values.
 */
public interface Constants {

    //region development
    String BASE_URL = "https://back2.company.example";
    //endregion

    String LOGIN_URL = "/login/login";             //login
    /**
     * Path values begin with a slash and BASE_URL ends without one. Plain concatenation such as
     * BASE_URL + LOGIN_URL therefore gives the host followed by /login/login with a single
     * separator. A trailing slash added to BASE_URL would double the separator.
     */
    String SELECT_STORE_URL = "/login/GetStoresV2";         //Get Store
    String CHANGE_STORE_URL = "/store/ChangeV2";             //Get Stores
    String DASHBOARD_URL = "/store/dashboard";               //Get Dashboard Non Fuel
    /**
     * DASHBOARD_URL and DASHBOARD_URLV2 differ only by the V2 suffix, and both remain available. A
     * suffixed and an unsuffixed value are distinct strings, so switching one for the other
     * changes the path.
     */
    String DASHBOARD_URLV2 = "/store/dashboardV2";
    /**
     * Some paths start with /Store/ and others with /store/. Java compares and holds these strings
     * exactly as written, so keep each value's casing when editing.
     */
    String LINKED_ITEM_URL = "/Store/GetLinkedItems";        //Inventory - Linked Items  //Daily Item Form POST Detail View
    String ITEM_UPC_URL = "/store/getitembyupc";             //Inventory - UPC Data
    String UPC_DATA = "/Store/ViewInvItemCount";             //Inventory - UPC Data Items
    String SAVE_UPC_URL = "/store/saveitem";                 //Inventory - Save UPC Data
    String PRODUCT_GROUPS_URL = "/store/getprodgrps";        //Inventory - Product Groups
    String CATAGORY_URL = "/store/GetProdCatgs";             //Inventory - Product Categories
    String ITEM_TAX_LEVEL_URL = "/store/getitemtaxlevels";   //Inventory - Set Item Level Price
    String TAX_DEPARTMENT_URL = "/store/gettaxdepts";        //Inventory - Get department tax
    String FRAG_ADJUSTMENT_URL = "/store/AdjItemInv";        //Inventory - Item Adjustment
    String GET_ADJUSTMENT_REASONS = "/Store/GetAdjustmentReasons";      //Inventory - Adjustment Reasons
    String FRAG_QUICK_INV_URL = "/store/SaveItemQInv";       //Inventory - Item Save Quick Inventory
    String SET_ITEM_COUNT_URL = "/store/SetItemCount";       //Inventory - Item Save Inv Count

    //ORDERS
    String ORDER_PAYEES = "/store/GetPayees";            //Get Order Payee List
    String ORDER_PAYEE_ITEM = "/store/GetPayeeItems";
    String ORDER_EXISTING = "/store/GetExistingOrders";
    String ORDER_AVG_QTY = "/store/GetItemAvgOrderQty";
    String ORDER_SAVE_URL = "/store/SaveOrder";
    String ORDER_DELETE_URL = "/store/DeleteOrderItem";
    String ORDER_ADD = "/store/NewManualOrderItems";
    String ORDER_REVIEW = "/store/ReviewOrderItems";
    String ORDER_ITEM_CHANGE_URL = "/store/ChangeOrderItemQty";
    String ORDER_LATEST_ORDERS = "/Store/GetLatestOrders";
    String ORDER_REVIEW_SCANNED_URL = "/store/PostOrderItems";
    String ORDER_DELETE_SCANNED_URL = "/store/DeleteScannedOrderItems";
    /**
     * Differs from ORDER_ITEM_CHANGE_URL only by Multi in the path, so the two are easy to swap by
     * mistake.
     */
    String ORDER_SCANNER_CHANGE_URL = "/store/ChangeOrderMultiItemQty";


    /**
     * PARAM_STORE_CCODE, PARAM_ID and RES_STORE_CCODE all hold CCode. Changing one leaves the
     * others unchanged, so renaming that key means editing all three.
     */
    String PARAM_STORE_CCODE = "CCode";               //param CCode
    String PARAM_USERNAME = "UName";
    String PARAM_PASSWORD = "UPwd";
    String PARAM_ID = "CCode";
    String PARAM_APPTYPE = "AppType";
    String PARAM_PAYEE = "Payee";
    String PARAM_STORE_ID = "StoreId";
    String PARAM_ORDER_ID = "OrderID";
    String PARAM_ORDER_QTY = "OrderQty";
    String PARAM_BANK_ID = "BankID";
    String PARAM_CHECK = "Check";
    /**
     * Key casing varies across this group: items, value and isTBX start lower case, while UName
     * and GrpId do not. Copy values exactly, since a recased key is a different string.
     */
    String PARAM_ITEM = "items";
    String PARAM_TRAN_TYPE = "TranType";
    String PARAM_GROUP_NAME = "GrpName";               //add grp name
    String PARAM_GROUP_ID = "GrpId";                   //Add grp id
    String PARAM_REASON_ID = "ReasonId";
    String PARAM_RUPC = "RUPC";
    String PARAM_PAGE = "Page";
    String PARAM_QTY = "Qty";
    String PARAM_COUNT = "Count";
    String PARAM_IS_TBX = "isTBX";
    String PARAM_UPC = "UPC";
    String PARAM_VALUE = "value";                //Add UPC Items Add to order
    /**
     * PARAM_SDate and PARAM_START_DATE both equal SDate. PARAM_SDATE below is Sdate with a
     * lower-case d, and PARAM_EDate and PARAM_EDATE split the same way. The identifiers differ
     * only in case, so picking the wrong one sends a different key.
     */
    String PARAM_SDate = "SDate";
    String PARAM_EDate = "EDate";
    String PARAM_SDATE = "Sdate";                //Bank Overall
    String PARAM_EDATE = "Edate";                //Bank Overall
    String PARAM_DATE = "Date";
    String PARAM_BANK = "Bank";
    String PARAM_START_DATE = "SDate";
    String PARAM_IS_LOCK_CHECK = "IsLockCheck";
    String PARAM_BANK_REGISTER_ALL_ENTRY = "BankRegisterAllEntry";
    String PARAM_BANK_ALL_END_BALANCE = "Bank_All_End_Balance";
    String PARAM_REM = "BRem";
    //RESPONSE
    String RES_STOKEN = "SToken";                     //Response SToken
    String RES_STORE_NAME = "StoreName";
    /**
     * RES_STORE_ID and RES_ID in the UPC group share the value ID, so both name the same key.
     */
    String RES_STORE_ID = "ID";
    String RES_STORE_CCODE = "CCode";
    String RES_STORE_DISPLAYID = "DisplayID";
    String RES_STORE_APPURL = "AppURL";
    String RES_IS_SUCCESS = "IsSuccess";
    String RES_MESSAGE = "Message";
    String RES_KEYS = "Keys";
    String RES_DATE_DISPLAY = "DateDisplay";
    String RES_FOOD_STAMP = "IsFoodStamp";
    String RES_NET = "Net";
    String RES_NEW_UPC = "NewUPC";
    //ApiKeyConstants - Product Group
    String RES_GROUP_NAME = "GroupName";
    String RES_PRODUCT_GROUP = "ProductGroup";

    //ApiKeyConstants - Product Categories
    String RES_PRODUCT_CATEGORY = "ProductCategory";

    //ApiKeyConstants - UPC Info
    String RES_ID = "ID";
    String RES_SNAME = "SName";
    String RES_IS_MULTISTORE = "IsMultiStore";
    String RES_MAX_INV = "MaxInv";
    String RES_MIN_INV = "MinInv";
    String RES_LINKED_ITEM = "LinkedItem";
    String RES_MIN_AGE = "MinAge";
    String RES_PACK_NO = "PackNo";
    /**
     * RES_QTY is the upper-case QTY, unlike the mixed-case keys around it. The value of PARAM_QTY,
     * Qty, is a different string and is not a substitute.
     */
    String RES_QTY = "QTY";
    /**
     * RES_TAX_DEPT and RES_TAX_DEPART hold two different keys, TaxDept and TaxDepart, so they are
     * not interchangeable.
     */
    String RES_TAX_DEPT = "TaxDept";
    String RES_TAX_DEPART = "TaxDepart";
    String RES_ENUM_SIZE_ID = "EnumSizeID";
    String RES_SLOT_NO = "SlotNo";
    String RES_SOLD_OUT = "IsSoldOut";
    String RES_CASE_COST = "CaseCost";
    String RES_CASE_DISCOUNT = "CaseDiscount";
    String RES_EXT_CASE_COST = "ExtdCaseCost";
    String RES_UNITS_CASE = "UnitsPerCase";
    String RES_UNIT_COST = "UnitCost";
    /**
     * Shares the value Margin with MARGIN in the daily sale summary group; both constants name the
     * same key.
     */
    String RES_MARGIN = "Margin";
    String RES_UNIT_RETAIL = "UnitRetail";
    String RES_ITEM_WEIGHT = "ItemWeight";
    String RES_VOLUME = "Volume";
    String RES_TAX_RATE_ID = "TaxRateID";
    String RES_SCALE_TYPE_ID = "ScaleTypeID";
    String RES_WEIGHT_TYPE_ID = "WeightTypeID";
    String RES_FUEL_TYPE = "FuelType";
    String RES_RECENT_ADDED = "RecentlyAdded";
    String RES_ITEM_KEY = "ItemKey";

    //ApiKeyConstants - UPC Info Tax Rates
    String RES_NAME = "Name";
    String RES_IS_NEW = "IsNew";

    // ApiKeyConstants - UPC Info - Linked Items
    String RES_DESCRIPTION = "Description";
    String RES_TAX_RATE = "TaxRate";

    //ApiKeyConstants - Product Group
    String RES_ACL = "Acl";

    //ApiKeyConstants - Select Store
    String RES_AMOUNT = "Amount";

    // ApiKeyConstants - UPC Dialog left
    String RES_ITEM_QTY = "ItemQty";
    String RES_CURR_QTY = "CurrQty";
    /**
     * Holds ICurrQty, a different key from the CurrQty of RES_CURR_QTY, not an alias of it.
     */
    String RES_CURR_QTY_NEW = "ICurrQty";
    String RES_is_inv = "IsInv";

    // Order List Details
    String RES_ITEM_DESC = "ItemDesc";

    //Existing ApiKeyConstants
    String RES_DESC = "Desc";

    //pos Closing Details
    String RES_REFUND = "Refund";
    String RES_NO_CANCEL = "NoOfCancel";
    String RES_NO_SALES = "NoSales";
    String RES_NO_CUSTOMER = "NoOfCustomer";
    String RES_NO_VOID = "NoOfVoid";

    //ApiKeyConstants fuel price review and send pos
    String RES_VALUE = "Value";
    String RES_DEPT_NAME = "DeptName";
    String RES_TAX_RATE_VALUE = "TaxRateValue";

    //Fuel Price
    String RES_DAILYTRANSKEY = "DailyTransKey";
    String RES_CASHIER_NAME = "CashierName";


    //Transaction History
    String TRANS_SALES = "/store/GetTransactionsV2";
    /**
     * TRANS_SALES and TRANS_DETAILS are paths sitting among response keys. Unlike the RES_
     * entries, they start with a slash and carry a V2 suffix.
     */
    String TRANS_DETAILS = "/store/GetTransactionDetailsV2";
    //Transaction History V2
    String RES_DAILY = "Daily";
    /**
     * In this group a total key joins Total and the base key with an underscore: Daily gives
     * Total_Daily and Deli gives Total_Deli. RES_GALLONS and RES_TOTAL_GALLONS follow the same
     * pattern with Gallons and Total_Gallons.
     */
    String RES_TOTAL_DAILY = "Total_Daily";
    String RES_DELI = "Deli";
    String RES_TOTAL_DELI = "Total_Deli";
    String RES_DAILY_ENTRY = "DailyEntry";

    //Fuel Inventory
    String RES_FUEL_GRADE = "FuelGradeID";
    String RES_GALLONS = "Gallons";
    String RES_TOTAL_GALLONS = "Total_Gallons";

    //Lottery Sales
    String RES_GAME_NO = "GameNo";
    String RES_GAME_NAME = "GameName";
    String RES_END_NO = "EndNo";
    String RES_IS_ACTIVE = "IsActive";
    String RES_CONFIRM_DATE = "ConfirmDate";
    String RES_DATEDISP = "DateDisp";
    String RES_TEXT = "Text";
    String RES_SELECTED = "Selected";

    //Documents
    String DOCS_FILE_TYPES = "/store/GetDocsTypes";   //file type dropdown
    String DOCS_STATUS_TYPES = "/Store/GetDocsStatus";           //status dropdown
    String DOCS_FILE_LIST = "/Store/GetDocFiles";
    String DOCS_UPLOAD_DOCS = "/Store/SaveStoreFiles";
    String DOCS_DOWNLOAD = "/Store/DownloadDocFile";

    //PurchaseAllAmount
    String PURCHASE_GET_PURCHASES = "/Store/GetLastPurchases";
    String PURCHASE_RESET = "/store/ResetPurchase";
    String PURCHASE_SAVE = "/store/SavePurchase";
    /**
     * Existing-purchase paths have new-purchase counterparts that differ by Existing in the path.
     * Examples are this one with PURCHASE_NEW_REVIEW_ITEMS, and PURCHASE_EXISTING_CHANGE_ITEM_QTY
     * with PURCHASE_CHANGE_ITEM_QTY. Each pair names separate paths, not aliases.
     */
    String PURCHASE_EXISTING_REVIEW_ITEMS = "/store/GetExistingPurchaseDetailItemsAndSummary";
    String PURCHASE_EXISTING_CHANGE_ITEM_QTY = "/store/ChangeExistingPurchaseItemQtyV2";
    String PURCHASE_EXISTING_DELETE_REVIEW_ITEMS = "/store/DeletePurchaseItems";
    String PURCHASE_DOCS_UPLOAD_DOCS = "/Store/SavePurchaseDoc";
    String PURCHASE_DOCS_FILE_LIST = "/Store/GetPurchaseDocFiles";
    String PURCHASE_DOCS_DELETE = "/Store/DeleteDocFile";
    String PURCHASE_POST_MULTI_ITEMS = "/store/PostPurchaseMultiItems";

    String PURCHASE_NEW_REVIEW_ITEMS = "/store/GetNewPurchaseDetailItemsAndSummary";
    String PURCHASE_GET_UNRETAIL_PURCHASES = "/Store/GetUnRetailPurchases";
    /**
     * Same path as ORDER_PAYEES, just as PURCHASE_GET_BANKS below equals BANK_LIST. Editing one of
     * these twins does not update the other.
     */
    String PURCHASE_GET_PAYEES = "/store/GetPayees";
    String PURCHASE_SAVE_NEW_PURCHASE = "/store/SaveNewPurchase";
    String PURCHASE_DELETE_REVIEW_ITEMS = "/store/DeletePurchaseReviewItems";
    String PURCHASE_CHANGE_ITEM_QTY = "/store/ChangePurchaseItemQtyV2";
    String PURCHASE_GET_BANKS = "/store/GetBanks";
    String PURCHASE_POST_NEW_ITEM = "/store/PostPurchaseNewItem";
    String PURCHASE_POST_EXISTING_NEW_ITEM = "/store/PostExistingPurchaseNewItemV2";
    String PURCHASE_POST_EXISTING_MULTI_ITEMS = "/store/PostExistingPurchaseMultiItems";

    //edit pos items
    String EDIT_SEND_POS_URL = "/store/EditItemAtSendToPOS";
    String REMOVE_SEND_POS_URL = "/store/RemoveSendToPOS";
    //POS Fuels And Groceries
    String POS_FUEL_INVENTORY = "/store/FuelSnapShotV2";
    String POS_FUEL_INVENTORY_EDIT = "/store/EditOpenGallonsV2";
    String POS_FUEL_URL = "/store/GetFuelSales";
    String POS_GROCERY_URL = "/store/GetGrocerySales";
    //POS - ROOT
    String POS_LIVE_URL = "/store/poslive";
    String POS_CLOSSING_LIVE_URL = "/store/POSClosing";
    String POS_CLOSSING_DETAILS_URL = "/store/GetPOSClosingDetails";
    String POS_REGISTER_URL = "/store/GetCashRegister";
    String POS_LIVE_DETAILS_URL = "/store/GetPOSLiveDetails";
    //get send pos
    String SEND_POS_URL = "/store/GetSendToPOS";
    String SEND_ITEMS_POS_URL = "/store/SendItemsToPOS";
    //FUEL PRICE REVIEW AND SEND POS
    String FUEL_PRICE_REVIEW = "/store/FuelPricesReviewV2";

    String FUEL_PRICE_UPDATE = "/store/UpdateFuelPriceV2";

    String FUEL_PRICE_SEND_POS = "/store/SendFuelPricesToPOSV2";

    /**
     * PrivacyUrl and TermsUrl are complete addresses on a different host from BASE_URL. Prefixing
     * them with BASE_URL, as the paths are, would give a malformed address.
     */
    String PrivacyUrl = "https://company.example/privacy/";
    String TermsUrl = "https://company.example/terms-and-conditions/";

    //Constant for connectivity
    String CONNECTION_ERROR_MSG = "Unable to connect, please check you internet connectivity";
    /**
     * CONNECTION_ERROR_MSG and FIELDS_REQUIRED_MSG are full sentences meant for display, not keys
     * or paths.
     */
    String FIELDS_REQUIRED_MSG = "All fields are compulsary, please provide the details.";

    //Commit Count
    String COMMIT_COUNT = "/Store/CommitInvCount";



    //region grp product
    String GROUP_GET_PROMO_GROUPS = "/store/GetItemGroups";
    /**
     * Promo and price group paths mirror each other one for one, with ItemGroup in one family and
     * PriceGroup in the other. For example, AddNewItemGroup pairs with AddNewPriceGroup, and
     * DeleteItemInItemGroup with DeleteItemInPriceGroup.
     */
    String GROUP_GET_ITEMS_PROMO_GROUP = "/store/GetItemsInItemGroups";
    String GROUP_GET_PRICE_GROUPS = "/store/GetPriceGroups";
    String GROUP_GET_ITEMS_PRICE_GROUP = "/store/GetItemsInPriceGroups";

    String GROUP_ADD_NEW_PROMO_GROUP = "/store/AddNewItemGroup";
    String GROUP_ADD_SCANNER_PROMO_GROUPS = "/store/AddMultiItemsInItemGroup";
    String GROUP_ADD_ITEM_PROMO_GROUPS = "/store/AddItemInItemGroup";
    String GROUP_DELETE_ITEM_PROMO_GROUPS = "/store/DeleteItemInItemGroup";

    String GROUP_ADD_NEW_PRICE_GROUP = "/store/AddNewPriceGroup";
    String GROUP_ADD_SCANNER_PRICE_GROUPS = "/store/AddMultiItemsInPriceGroup";
    String GROUP_ADD_ITEM_PRICE_GROUPS = "/store/AddItemInPriceGroup";
    String GROUP_DELETE_ITEM_PRICE_GROUPS = "/store/DeleteItemInPriceGroup";

    //Grocceries
    String RES_ITEMS_COUNT = "ItemsCount";
    String RES_TRANSTYPEFULLDESC = "TransTypeFullDesc";

    //endregion

    //region Bank All
    String BANK_ALL_URL = "/store/GetBankRegisterAll";
    //endregion

    //profitloss
    String PROFIT_LOSS_URL = "/store/GetPLReport";

    //BANK COUNT URL
    String BANK_LIST = "/store/GetBanks";
    String BANK_RECONCILED = "/store/GetBankReconciled";

    String BANK_LOGALL = "/store/GetBankLogAll";
    String BANK_SAVE = "/store/SaveBankReconciled";

    //Balance Sheet URL
    String BALANCE_SHEET_URL= "/store/GetBalSheet";

    //Closing url
    String CLOSSING_EDate = "ToDate";
    /**
     * CLOSSING_SDate holds FromDate and CLOSSING_EDate holds ToDate. These start and end keys
     * differ from the SDate and EDate values of PARAM_SDate and PARAM_EDate.
     */
    String CLOSSING_SDate = "FromDate";

    String EBOOK_SALES_URL = "/store/GetSaleReview";
    String EBOOK_DAILY_URL = "/store/GetDailySale";
    String EBOOK_MONTHLY_URL = "/store/GetMonthlySale";

    //RESPONSE Ebook Sales
    String RES_SALES = "Sales";

    // Income
    String GROSS_PROFIT = "GrossProfit";
    String LOTTERY_COMMISSION = "LotteryCommission";
    String FUEL_PROFIT = "FuelProfit";
    String OVER_SHORT = "OverShort";
    String OTHER_INCOME = "OtherIncome";
    String DELI_TAXABLE_SALES= "DeliTaxableSales";
    String DELI_NON_TAXABLE_SALES= "DeliNonTaxableSales";
    String DELI_CASH_PURCHASES= "DeliCashPurchases";
    String DELI_CASH_EXPENSES= "DeliCashExpenses";
    String DELI_OTHER_INCOME= "DeliOtherIncome";

    //Expenses
    String TOTAL_PURCHASES = "TotalPurchases";
    String CASH_PURCHASES = "CashPurchases";
    String CHECK_CREDIT_PURCHASES = "CheckCreditPurchases";
    String CASH_EXPENSES = "CashExpenses";
    String CHECK_EFT_EXPENSES = "CheckEFTExpenses";
    String MISC_EXPENSES = "MiscExpenses";
    String INVENTORY_ADJUSTMENT = "InventoryAdjustment";

    //Summary
    String NET_PROFIT_AND_LOSS = "NetProfitAndLoss";
    //region dailsale summary
    String DAILY_SALE_GET_COA_SUMMARY = "/Store/GetCOADailySaleSummary";
    String SALESVS_PURCHASES = "SalesvsPurchases";
    String TOTAL_EXPENSES = "TotalExpenses";
    String NON_TAXABLE_SALES = "NonTaxableSales";
    String MONEY_ORDER_FEE= "MoneyOrderFee";
    String CHECK_CASHED_FEE= "CheckCashedFee";
    String ATM_FEE= "ATMFee";
    String CREDIT_CARD_FEE= "CreditCardFee";
    String TOTAL_INCOME= "TotalIncome";
    String TOTAL_OTHER_INCOME= "TotalOtherIncome";
    String TOTAL_DAILY_SALES= "TotalDailySales";
    String TOTAL_GALLONS_SOLD= "TotalGallonsSold";
    /**
     * calculated_margin is the only key in this group written in lower case with an underscore.
     * Keys match as written, so it cannot be recased to fit its neighbours.
     */
    String CALCULATE_MARGIN= "calculated_margin";
    String NET_PROFIT_AND_LOSSAFTER_INV= "NetProfitAndLossafterInv";
    String MARGIN ="Margin";
    //endregion

    //region dailsale dailynet daily
    String DAILY_SALE_GET_COA = "/Store/GetCOADailySale";
    String TOTAL_GROCERY_SALES= "TotalGrocerySales";
    String BEGINNING_GROCERY_INVENTORY= "BeginningGroceryInventory";
    String ENDING_GROCERY_INVENTORY= "EndingGroceryInventory";
    String ENDING_GROCERY_COST_INV= "EndingGroceryCostInv";
    String TAXABLE_SALES= "TaxableSales";
    String TOTAL_DELI_SALES= "TotalDeliSales";
    String DELI_OVER_SHORT= "DeliOverShort";
    //endregion


    //region Assets
    String REGULAR_UNL_GALLONS_SOLD = "RegularUnlGallonsSold";
    String SUPER_UNL_GALLONS_SOLD = "SuperUnlGallonsSold";
    String PLUS_UNL_GALLONS_SOLD = "PlusUnlGallonsSold";
    String DIESEL_GALLONS_SOLD = "DieselGallonsSold";

    String Revenue_LoneStar = "Revenue_LoneStar";
    /**
     * From here through the liabilities group, each field name equals its value, underscores and
     * mixed case included. The name is therefore also the exact key text.
     */
    String Diesel1GallonsSold = "Diesel1GallonsSold";
    String Diesel1Label = "Diesel1Label";
    String Regular2GallonsSold = "Regular2GallonsSold";
    String Regular2Label = "Regular2Label";
    String Regular1GallonsSold = "Regular1GallonsSold";
    String Regular1Label = "Regular1Label";
    String Sale_FuelAmount = "Sale_FuelAmount";
    String Sale_InstTktSales_Lottery = "Sale_InstTktSales_Lottery";
    String Sale_InstTcktSales_Dispenser = "Sale_InstTcktSales_Dispenser";
    String Sale_LoanAcctReceivable = "Sale_LoanAcctReceivable";
    String Sale_MoneyFromBank = "Sale_MoneyFromBank";
    String Sale_MoneyOrder = "Sale_MoneyOrder";
    String Sale_MoneyOrderFee = "Sale_MoneyOrderFee";
    String Sale_MoneyTransfer = "Sale_MoneyTransfer";
    String Sale_MoneyTransferFee = "Sale_MoneyTransferFee";
    String Sale_CheckCashedFee = "Sale_CheckCashedFee";
    String Sale_MiscEntriess = "Sale_MiscEntriess";
    String Sale_OtherIncome = "Sale_OtherIncome";
    /**
     * SALE_CASHCARD is the exception: it is upper case in Java, but its key is Sale_CashCard.
     */
    String SALE_CASHCARD = "Sale_CashCard";
    String Sale_TotalGrocerySales = "Sale_TotalGrocerySales";
    String Sale_TaxableSales = "Sale_TaxableSales";
    String Sale_NonTaxableSales = "Sale_NonTaxableSales";

    String Sale_SalesTax= "Sale_SalesTax";
    String Sale_OpeningCashChecks= "Sale_OpeningCashChecks";
    String Sale_NetOnlineSales_Lotto= "Sale_NetOnlineSales_Lotto";
    String Revenue_NetCashes_OLCredit= "Revenue_NetCashes_OLCredit";
    String Revenue_Closing_CashChecks= "Revenue_Closing_CashChecks";
    String Revenue_Atm= "Revenue_Atm";
    String Revenue_CreditCards= "Revenue_CreditCards";
    String Revenue_CashDeposit= "Revenue_CashDeposit";
    String Revenue_CheckDeposit= "Revenue_CheckDeposit";
    String Revenue_TotalDeposit= "Revenue_TotalDeposit";
    String Revenue_Coupon= "Revenue_Coupon";
    String Revenue_CashExpenses= "Revenue_CashExpenses";
    String Revenue_CashPurchases= "Revenue_CashPurchases";
    String Revenue_InstCashe_InstCredit= "Revenue_InstCashe_InstCredit";
    String Revenue_LoanCharge_Account= "Revenue_LoanCharge_Account";

    /**
     * The totals follow the same name-equals-value rule as the entries above, as do
     * TotalLiabilities and TotalAssetsTotalLiabilities below.
     */
    String TotalSales= "TotalSales";
    String TotalRevenue= "TotalRevenue";
    String TotalAssets= "TotalAssets";
    //endregion

    //region Liabilities
    String TotalLiabilities= "TotalLiabilities";

    String FoodStampsBalance= "FoodStampsBalance";
    String CashInATM= "CashInATM";
    String CashChecks= "CashChecks";
    String InstantTicketBalance= "InstantTicketBalance";
    String CreditPurchasesBalance= "CreditPurchasesBalance";
    String GroceryInventory= "GroceryInventory";
    String FuelInventoryinDollar= "FuelInventoryinDollar";
    String LottoBalance= "LottoBalance";
    String MoneyOrderBalance= "MoneyOrderBalance";
    String UnSpecifiedAcctBal= "UnSpecifiedAcctBal";
    String MiscEntriesBalance= "MiscEntriesBalance";
    String MoneyTransferBalance= "MoneyTransferBalance";
    String CreditCardBalance= "CreditCardBalance";
    String LoanChargeAccountBalance= "LoanChargeAccountBalance";
    String DeliLoanChargeAcctBalance= "DeliLoanChargeAcctBalance";
    String DeliCashChecks= "DeliCashChecks";
    String FuelPaymentDue= "FuelPaymentDue";
    String SalesTaxPayable= "SalesTaxPayable";
    String TotalOvSh= "TotalOvSh";
    String BankBalance= "BankBalance";
    String InstantTcktCostInventory= "InstantTcktCostInventory";
    String TotalAssetsTotalLiabilities= "TotalAssetsTotalLiabilities";
    //endregion

    //lotery poup sale
    String LOTTERY_SALES = "/store/GetLotterySales";  //sale lottery
    String LOTTERY_GAME_STATS = "/Store/GetLotteryGameStats";
    /**
     * Marking a game sold out and unmarking it use two separate paths, LOTTERY_GAME_SOLDOUT and
     * LOTTERY_GAME_UNSOLDOUT.
     */
    String LOTTERY_GAME_SOLDOUT = "/Store/MarkGameSoldOut";
    String LOTTERY_GAME_UNSOLDOUT = "/Store/MarkGameUnSoldOut";
    String LOTTERY_SALE_LOTTERY = "/store/SaleLottery";
    String LOTTERY_OPEN_NEW_DAY = "/store/OpenNewDay";
    String LOTTERY_ACTIVATE_GAME = "/store/ActivateGame";
    String LOTTERY_GET_ACTIVATED_GAMES = "/store/GetActivatedGames";
    String LOTTERY_LAST5_DATES = "/Store/GetLotteryLast5Dates";
    String LOTTERY_DATE = "/store/GetLotteryLastDate";
    String LOTTERY_CONFIRM_NEWGAME = "/store/ConfirmNewGame";
    String LOTTERY_CONFIRM = "/store/GetConfirmLotteries";

    String QUICK_INVENTORY_URL = "/store/Qinventory";
    String GET_ITEM_LOOKUP_LISTS_URL = "/store/GetItemLookupLists";
    //ApiKeyConstants - Item Lookup Lists
    String RES_LOOKUP_DEPARTMENTS = "Departments";
    /**
     * The lookup keys are plural names such as ProductGroups and ProductCategories. They are
     * distinct from the singular ProductGroup and ProductCategory held by RES_PRODUCT_GROUP and
     * RES_PRODUCT_CATEGORY, so each response shape needs its own constant.
     */
    String RES_LOOKUP_PRODUCT_GROUPS = "ProductGroups";
    String RES_LOOKUP_PRODUCT_CATEGORIES = "ProductCategories";
    String RES_LOOKUP_TAX_LEVELS = "TaxLevels";
    String RES_LOOKUP_LINKED_ITEMS = "LinkedItems";
    String RES_LOOKUP_MIN_AGES = "MinAges";
    String RES_LOOKUP_ITEM_SIZES = "ItemSizes";
    String INV_CURRENT_ITEM_URL = "/store/ItemCurrInv";

    //Account
    String ACCOUNT_ID = "AccountID";
    String ACCOUNT_GET_COA_DATA = "/Store/GetCOAData";
    String ACCOUNT_GET_COA_LIST = "/Store/GetCOAList";
    /**
     * After /Store/, this path is all lower case, including its v2 suffix, which other paths write
     * as upper-case V2.
     */
    String FINANCIAL_GET_COA_PL_REPORT  = "/Store/getcoaplreportv2";
    String FINANCIAL_GET_COA_BS_REPORT = "/Store/GetCOABalanceSheet";
    //daily sale
    String DAILY_SALE_GET_COA_MONTHLY = "/Store/GetCOAMonthlySale";
    //Clock In Out
    String CLOCK_GET_EMPLOYEE_LIST = "/Store/GetEmployeesListforClockInOut";
    /**
     * Clock-in and clock-out use two separate paths. CLOCK_GET_TIME_SHEET carries the V2 suffix,
     * while CLOCK_UPDATE_TIME_SHEET does not.
     */
    String CLOCK_REGISTER_INTIME = "/Store/RegisterInTime";
    String CLOCK_REGISTER_OUTTIME = "/Store/RegisterOutTime";
    String CLOCK_GET_TIME_SHEET = "/Store/GetTimeSheetV2";
    String CLOCK_UPDATE_TIME_SHEET = "/Store/UpdateTimeSheet";

    //region check list
    String RES_NASC_CODE = "NacsCode";
    //endregion

}
