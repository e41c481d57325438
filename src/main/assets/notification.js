// Notification inbox (NotificationActivity through NotificationScriptProxy): the route's push
// notifications, newest first. A row (notification_item) shows the caption over the text, in bold
// while the notification is unread; opening it and tapping "Read" marks it (NotificationActivity).
var NotificationAdapter = Packages.com.galdetro.ffm.adapters.NotificationAdapter;
var Typeface = Packages.android.graphics.Typeface;

var config = {
    filters: []
};

var LIST = "SELECT PushNotificationID, PushNotificationCaption, PushNotificationText, DepartureDate, IsReaded " +
    "FROM PushNotifications ORDER BY DepartureDate DESC, PushNotificationID DESC";

function load(list, settings) {
    return Database.query(LIST);
}

function reload() {
    return Database.query(LIST);
}

function render(list) {
    var adapter = new NotificationAdapter(list);
    activity.notification.setAdapter(adapter);
    activity.filterBoard.setAdapter(adapter);
}

function applyItemData(item, view) {
    view.setText(item.PushNotificationCaption + "\n" + (item.PushNotificationText || ""));
    view.setTypeface(item.IsReaded ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
}
