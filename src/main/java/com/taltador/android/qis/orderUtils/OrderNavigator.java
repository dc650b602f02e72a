/*
 * Launches the ordering screens. Each method builds an Intent through the target activity's own
 * factory and hands it to App. Screens that only need to open get a plain start. Screens whose
 * choices must come back are started for a result under a request code. Callers rely on the
 * request-code constants to tell returning results apart, and the class keeps no state between
 * calls.
 */
package com.taltador.android.qis.orderUtils;

import android.app.Activity;
import android.content.Intent;

import com.taltador.android.qis.CheckOutActivity;
import com.taltador.android.qis.ChooseAllStoresActivity;
import com.taltador.android.qis.ChooseHomeStoresActivity;
import com.taltador.android.qis.ConfirmPaymentEditActivity;
import com.taltador.android.qis.DeliverOrderActivity;
import com.taltador.android.qis.DineInOrderActivity;
import com.taltador.android.qis.FillItActivity;
import com.taltador.android.qis.FindFoodActivity;
import com.taltador.android.qis.GroupMenuActivity;
import com.taltador.android.qis.GroupMenuSearchActivity;
import com.taltador.android.qis.MenuCrustSizeActivity;
import com.taltador.android.qis.MenuDetailsActivity;
import com.taltador.android.qis.MenuSauceCheeseActivity;
import com.taltador.android.qis.MenuToppingsActivity;
import com.taltador.android.qis.MultiMenuActivity;
import com.taltador.android.qis.MyUsualMenuActivity;
import com.taltador.android.qis.MyUsualMenuDetailActivity;
import com.taltador.android.qis.NewCreditCardActivity;
import com.taltador.android.qis.OrderCarDetailsActivity;
import com.taltador.android.qis.OrderHistoryActivity;
import com.taltador.android.qis.PizzaMenuDetailsActivity;
import com.taltador.android.qis.PlaceOrderActivity;
import com.taltador.android.qis.ShoppingCartActivity;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.vo.PickTimeVO;
import com.taltador.android.qis.vo.PizzaVO;
import com.taltador.android.qis.vo.ProfilesVO;
import com.taltador.android.qis.vo.ShoppingCarVO;

/**
 * 导航页面依赖类
 */
public class OrderNavigator {

	/**
	 * Request codes passed to App.startActivityForResult; any code that handles the returned
	 * result must compare against these same constants, so changing a value means checking every
	 * place that reads it.
	 */
	public static final int REQUEST_FILL_IT = 233;
	public static final int REQUEST_MENU_CRUST_SIZE = 234;
	public static final int REQUEST_MENU_SAUCE_CHEESE = 2335;
	public static final int REQUEST_MENU_TOPPINGS = 236;
	public static final int REQUEST_PIZZA_MENU_DETAILS = 237;



	/**
	 * The three store-picker entries differ only in which createIntent variant builds the Intent:
	 * no argument, a comeFrom string, or the true flag used for the my-profile entry.
	 */
	public static void goToChooseAllStoreAct() {
		startActivity(ChooseAllStoresActivity.createIntent());
	}
	public static void goToChooseAllStoreAct(String comeFrom) {
		startActivity(ChooseAllStoresActivity.createIntent(comeFrom));
	}
	public static void goToChooseAllStoreActFromMyProfile() {
		startActivity(ChooseAllStoresActivity.createIntent(true));
	}
	public static void goToChooseHomeStoreAct(String comefrom) {
		startActivity(ChooseHomeStoresActivity.createIntentIn(comefrom));
	}
	//点击选择找好吃的页面
	public static void gotoFindFoodActivity() {
		startActivity(FindFoodActivity.createIntent());
	}
	//点击选择找好吃的页面
	public static void gotoFindFoodActivity(String storeId) {
		startActivity(FindFoodActivity.createIntent(storeId));
	}
	//这里需要跳转到带有Right页面的Menu中
	public static void gotoMultiMenuActivity(String storeId, String storeName, String comeFrom, int source) {
		startActivity(MultiMenuActivity.createIntent(storeId, storeName, comeFrom, source));
	}
	//这里跳转到左右滑动展示menu
	public static void gotoGroupMenuActivity(String storeId, String storeName, String comeFrom, int source) {
		startActivity(GroupMenuActivity.createIntent(storeId, storeName, comeFrom, source));
	}
	//这里跳转到左右滑动展示menu
	public static void gotoGroupMenuActivity(String storeId, String storeName, String comeFrom) {
		startActivity(GroupMenuActivity.createIntent(storeId, storeName, comeFrom, 1));
	}
	/**转到常用菜单界面*/
	public static void goToMyUsualMenuActivity() {
		startActivity(MyUsualMenuActivity.createIntent());
	}
	/**转到订单历史界面*/
	public static void goToOrderHistoryActivity() {
		startActivity(OrderHistoryActivity.createIntent());
	}
	//跳转到menu搜索栏页面
	public static void gotoGroupMenuSearchActivity(String storeId, String storeName, int source) {
		startActivity(GroupMenuSearchActivity.createIntent(storeId, storeName, source));
	}
	//弹出菜单详情
	public static void goToMenuDetailsActivity(String projectId, boolean fromCart) {
		startActivity(MenuDetailsActivity.createIntent(projectId, fromCart));
	}
	//皮萨的菜单详情,另一个详情Activity
	public static void goToPizzaMenuDetailsActivity(String projectId, String carId) {
		App.startActivityForResult(
				PizzaMenuDetailsActivity.createIntent(projectId, carId),
				REQUEST_PIZZA_MENU_DETAILS);
	}
	//弹出常用菜单的详情
	public static void goToMyUsualMenuDetailActivity(String usualId) {
		startActivity(MyUsualMenuDetailActivity.createIntent(usualId));
	}
	//跳转到购物车
	public static void gotoShoppingCartActivity() {
		startActivity(ShoppingCartActivity.createIntent());
	}
	//跳转到订单购物车详情
	public static void goToOrderCarDetailsActivity(String cardId) {
		startActivity(OrderCarDetailsActivity.createIntent(cardId));
	}
	//跳转到 Finish Your Order
	public static void gotoPlaceOrderActivity(ShoppingCarVO shopcarVo, PickTimeVO pickTimeVo, int isContinue) {
		startActivity(PlaceOrderActivity.createIntent(shopcarVo, pickTimeVo, isContinue));
	}
	// Finish Your Order
	public static void gotoDeliverOrderActivity(ShoppingCarVO shopcarVo, PickTimeVO pickTimeVo, int isContinue) {
		startActivity(DeliverOrderActivity.createIntent(shopcarVo, pickTimeVo, isContinue));
	}
	// Finish Your Order
	public static void gotoDineInOrderActivity(ShoppingCarVO shopcarVo, PickTimeVO pickTimeVo, int isContinue) {
		startActivity(DineInOrderActivity.createIntent(shopcarVo, pickTimeVo, isContinue));
	}
	public static void gotoCheckOutActivity(ShoppingCarVO shopcarVo) {
		startActivity(CheckOutActivity.createIntent(shopcarVo));
	}

	/**
	 * The payment screens take their request code from the caller, so the caller must match that
	 * same code when the result comes back.
	 */
	public static void goToNewCreditCardActivity(ProfilesVO profilesVO, int requestCode) {
		App.startActivityForResult(NewCreditCardActivity.createIntent(profilesVO), requestCode);
	}

	public static void goToConfirmPaymentEditActivity(ProfilesVO entry, int requestCode) {
		App.startActivityForResult(ConfirmPaymentEditActivity.createIntent(entry), requestCode);
	}

	/**
	 * FillIt and the three pizza builder steps use the fixed request codes declared at the top of
	 * this class.
	 */
	public static void goToFillItActivity(String productId, String carId, int quantity, int comeFrom) {
		App.startActivityForResult(FillItActivity.createIntent(productId, carId, quantity, comeFrom),
				OrderNavigator.REQUEST_FILL_IT);
	}
	public static void gotoMenuCrustSizeActivity(String storeId, String productId, PizzaVO pizaVO, String carId) {
		App.startActivityForResult(MenuCrustSizeActivity.createIntent(storeId, productId, pizaVO, carId),
				OrderNavigator.REQUEST_MENU_CRUST_SIZE);
	}
	public static void gotoMenuSauceCheeseActivity(String storeId, String productId, PizzaVO pizaVO, String carId) {
		App.startActivityForResult(MenuSauceCheeseActivity.createIntent(storeId, productId, pizaVO, carId),
				OrderNavigator.REQUEST_MENU_SAUCE_CHEESE);
	}
	/**
	 * Here carId comes before pizaVO, matching MenuToppingsActivity.createIntent, while the crust
	 * and sauce methods take pizaVO first.
	 */
	public static void gotoMenuToppingsActivity(String storeId, String productId, String carId, PizzaVO pizaVO) {
		App.startActivityForResult(MenuToppingsActivity.createIntent(storeId, productId, carId, pizaVO),
				OrderNavigator.REQUEST_MENU_TOPPINGS);
	}

	//当前存在ACT的获取
	private static Activity currentActivity() {
		return App.getCurrentActivity();
	}

	//启动一个ACT
	public static void startActivity(Intent intent) {
		App.startActivity(intent);
	}

}
