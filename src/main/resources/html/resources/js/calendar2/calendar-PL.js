/* Polish texts of calendar2/calendar.js */
calendarNames = {
  months: ["Stycze\u0144", "Luty", "Marzec", "Kwiecie\u0144", "Maj", "Czerwiec", "Lipiec", "Sierpie\u0144", "Wrzesie\u0144", "Pa\u017adziernik", "Listopad", "Grudzie\u0144"],
  days: ["Nd", "Pn", "Wt", "\u015ar", "Cz", "Pt", "So"],
  firstDay: 1,
  today: "Dzi\u015b",
  close: "Zamknij",
  time: "Czas"
};
