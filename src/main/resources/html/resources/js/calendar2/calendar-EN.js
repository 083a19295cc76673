/* English texts of calendar2/calendar.js */
calendarNames = {
  months: ["January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"],
  days: ["Su", "Mo", "Tu", "We", "Th", "Fr", "Sa"],
  firstDay: 0,
  today: "Today",
  close: "Close",
  time: "Time"
};
