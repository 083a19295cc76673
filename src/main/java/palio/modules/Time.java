package palio.modules;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

import palio.Constants;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.modules.core.Module;

/**
 * Time module provides date&time related functions.
 */
public class Time extends Module implements Constants
{

   private static final String VERSION = "1.0.25";

   /**
    * Constructs <code>Time</code> module passing parameters to super.
    */
   public Time(Instance instance, Properties parameters)
   {
      super(instance, parameters);
   }

   /**
    * Returns version of a Time object.
    * 
    * @return version of a Time object.
    */
   public String getVersion()
   {
      return VERSION;
   }

   /**
    * Registers this class under the module name "time" when the class is first loaded.
    */
   static
   {
      ModuleManager.registerModule("time", Time.class, 2);
   }

   /**
    * Name of a week of day in Polish representation.
    */
   private static final Object[] DAYS_PL =
   {"Niedziela", "Poniedziałek", "Wtorek", "Środa", "Czwartek", "Piątek", "Sobota"};

   /**
    * <p>
    * Converts a <code>java.util.Date</code> object to a <code>Long</code> (as a number of milliseconds since
    * 01-01-1970 00:00:00) related to PALIO Language rules.
    * </p>
    * 
    * @param date
    *          A <code>java.util.Date</code> object to convert to <code>Long</code> object.
    * @return Date's millisecond as a <code>Long</code> object or <code>null</code> if given date object is
    *         <code>null</code>.
    */
   public static Long toMillis(Date date)
   {
      if (date == null)
      {
         return null;
      }
      return new Long(date.getTime());
   }

   /**
    * <p>
    * Returns the current time in milliseconds as a <code>Long</code> object.
    * </p>
    * 
    * @return Current time in milliseconds described as a <code>Long</code> object.
    */
   public static Long toMillis()
   {
      return new Long(System.currentTimeMillis());
   }

   /**
    * Returns <code>java.util.Date</code> object representing given millis value.
    * 
    * @return <code>java.util.Date</code> object representing given millis value.
    */
   public static Date toDate(Long millis)
   {
      if (millis == null)
      {
         return null;
      }
      return new Date(millis.longValue());
   }

   /**
    * Retrieves default format of a date as a string.
    * 
    * @return PALIO Instance default date format.
    */
   public static String defaultFormat()
   {
      return Instance.getCurrent().getInstance().getStringDateFormat();
   }

   /**
    * Accesses java system date which can help to verify date&time module funcionality.
    *
    * @return java system date retreived from the internal system clock.
    */
   public static Date sysDate()
   {
      return new Date();
   }

   /**
    * Gets current date (now).
    * 
    * @return current date object.
    */
   public static Date now()
   {
      return new Date();
   }

   /**
    * Returns the current date truncated by Palio.toDate.
    *
    * @return current date (today) or null if truncating fails.
    */
   public static Date today()
   {
      try
      {
          return Palio.toDate(new Date(), Long.valueOf(3L));
      }
      catch (PalioException e)
      {
          return null;
      }
   }

   /**
    * Returns tomorrow's date truncated by Palio.toDate.
    *
    * @return tomorrow's date (today plus 24h) or null if truncating fails.
    */
   public static Date tomorrow()
   {
	   try
	   {
		// 86400000 ms is 24 hours (24 * 60 * 60 * 1000). It is added to the current instant before
		// truncation.
		return Palio.toDate(new Date(System.currentTimeMillis() + 86400000L), Long.valueOf(3L));
	   }
      catch (PalioException e)
      {
        return null;
      }
   }

   
   /**
    * Builds today's date at the given time of day. The eight-digit day from yyyyMMdd is prefixed
    * to time, so time must be in HH:mm:ss form, for example "08:30:00". Both formats use the JVM
    * default time zone. A time that does not parse throws ParseException.
    */
   public static Date today(String time) throws ParseException
   {
	   SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHH:mm:ss");
       SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");                
       String dt = sdf.format(new Date()); 
       
       return sdf2.parse(dt + time); 
       
   }
   
   /**
    * Same as today(String), but the day part comes from the current instant plus 24 hours.
    */
   public static Date tomorrow(String time) throws ParseException
   {
       SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHH:mm:ss");
       SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");                
       String dt = sdf.format(new Date(System.currentTimeMillis() + 86400000L));
       
       return sdf2.parse(dt + time); 
       
   }
   
   /**
    * Replaces the time of day of date with time in HH:mm:ss form and drops any milliseconds. A
    * null date gives null, and a null time returns date unchanged. SimpleDateFormat is lenient by
    * default, so an out-of-range value such as "25:00:00" rolls into the next day instead of
    * failing.
    */
   public static Date setTime(Date date, String time) throws ParseException
   {
	   if(date==null)
	   {
		   return null;
	   }
	   if (time==null)
	   {
		   return date;
	   }
	   SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHH:mm:ss");
       SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");                
       String dt = sdf.format(date); 
       
       return sdf2.parse(dt + time); 
       
   }
   
   /**
    * Ustawia godziny, minuty, sekundy i milisekundy daty na zero.  
    *  
    * 
    * @return last midnight date.
    */
   public static Date truncateTime(Date date)
   {
      // Uses the JVM default time zone, so the midnight returned is local to the server. date must
      // not be null.
      Calendar c = Calendar.getInstance();
      c.setTime(date);
      c.set(Calendar.HOUR_OF_DAY, 0);
      c.set(Calendar.MINUTE, 0);
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);
    
      return c.getTime();
   }

   /**
    * <p>
    * Adds by one day the given date.
    * </p>
    * 
    * @param date
    *          The date that should have one day added.
    * @return The given date with one day added.
    */
   public static Date addDay(Date date) throws PalioException
   {
      if (date == null)
      {
         return null;
      }
      return shift(date, "DAY_OF_MONTH", LONG_ONE);
   }

   /**
    * <p>
    * Adds by a given amount of days the given date.
    * </p>
    * 
    * @param date
    *          The date to be incremented.
    * @param days
    *          The amount of days the given date should be incremented.
    * @return The date incremented by a given amount of days.
    * @throws PalioException 
    */
   public static Date addDays(Date date, Long days) throws PalioException
   {
      if (date == null || days == null)
      {
         return null;
      }
      return shift(date, "DAY_OF_MONTH", days);
   }
   
   /**
    * <p>
    * Adds by one week the given date.
    * </p>
    * 
    * @param date
    *          The date that should have one week added.
    * @return The given date with one week added.
    */
   public static Date addWeek(Date date) throws PalioException
   {
	   if (date == null)
	   {
		   return null;
	   }
	   // WEEK_OF_MONTH only selects the unit here. Adding 1 moves the date by seven days, also
	   // across month ends.
	   return shift(date, "WEEK_OF_MONTH", LONG_ONE);
   }
   
   /**
    * <p>
    * Adds by a given amount of weeks the given date.
    * </p>
    * 
    * @param date
    *          The date to be incremented.
    * @param weeks
    *          The amount of weeks the given date should be incremented.
    * @return The date incremented by a given amount of weeks.
    */
   public static Date addWeeks(Date date, Long weeks) throws PalioException
   {
	   if (date == null || weeks == null)
	   {
		   return null;
	   }
	   return shift(date, "WEEK_OF_MONTH", weeks);
   }
   
   
   /**
    * <p>
    * Executes given code with a given parameter value in a given date range.
    * </p>
    * 
    * @param paramName
    *          The name of a parmater that should be changed.
    * @param dateFrom
    *          Starting date.
    * @param dateTo
    *          Ending date.
    * @param code
    *          PALIO Code object to execute.
    * @throws ParseException 
    *          If truncating the dates to whole days fails.
    * @throws PalioException 
    *          If dateFrom is after dateTo, parameter changing goes bad or the execution of the code fails.
    */
   public static void forEachDay(String paramName, Date dateFrom, Date dateTo, PalioCode code) throws ParseException, PalioException
   {
      // drop the time part so that the dates compare by whole days
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");                
      // Formatting to yyyyMMdd and parsing back sets both dates to local midnight, so the loop
      // bounds compare by whole days. Neither date may be null.
      dateFrom = sdf.parse(sdf.format(dateFrom));
      dateTo = sdf.parse(sdf.format(dateTo));
      
      if (dateFrom.compareTo(dateTo) > 0)
      {
         throw new PalioException("dateFrom > dateTo");
      }
      // Both ends are inclusive: a range spanning three calendar days runs code three times, and
      // equal dates run it once. The parameter is set before every execution, so code sees the
      // current day's midnight.
      for (Date i = dateFrom; i.compareTo(dateTo) <= 0; i = shift(i,"DAY_OF_MONTH",1))
      {
    	  Palio.setParam(paramName, i);
    	  Palio.execute(code);
      }
   }

   /**
    * Parses the unit and amount parameters and executes a proper method from {@link Time#shift(Date, String, int) shift} method.
    * 
    * @param unit
    *    A name of a GregorianCalendar field which should be used in moving date, e.g. YEAR, MONTH, WEEK, DAY, HOUR, MINUTE, SECOND
    * @param amount
    *    The amount of units.
    * @return
    *              The result date. 
    * @throws PalioException
    *              PalioException if any errors occured during shifting.
    */
   public static Date shift(String unit, Long amount) throws PalioException
   {
      if (unit == null || amount == null)
      {
         return null;
      }
      // Calendar has no field named DAY or WEEK, so these aliases are mapped to DAY_OF_MONTH and
      // WEEK_OF_MONTH before the reflective lookup.
      if ("DAY".equals(unit))
      {
         unit ="DAY_OF_MONTH";
      }
      if ("WEEK".equals(unit))
      {
         unit ="WEEK_OF_MONTH";
      }
      // amount is narrowed to int, so values outside the int range wrap.
      return shift(new Date(),unit,amount.intValue());
   }
   /**
    * Parses the unit and amount parameters and executes a proper method from {@link Time#shift(Date, String, int) shift} method. 
    *  
    * @param date
    *              The Date to be moved.
    * @param unit
    *              A name of a GregorianCalendar field which should be used in moving date, e.g. YEAR, MONTH, WEEK, DAY, HOUR, MINUTE, SECOND
    * @param amount
    *              The amount of units.
    * @return
    *              The result date. 
    */
   public static Date shift(Date date, String unit, Long amount)
         throws PalioException
   {
      if (date == null || unit == null || amount == null)
      {
         return null;
      }
      if ("DAY".equals(unit))
      {
         unit ="DAY_OF_MONTH";
      }
      if ("WEEK".equals(unit))
      {
         unit ="WEEK_OF_MONTH";
      }
      return shift(date,unit,amount.intValue());
   }
   
   /**
    * unit must name a public static int constant of GregorianCalendar, looked up by reflection.
    * The argument to getInt is ignored for static fields. An unknown name, or any failure in add,
    * is wrapped in PalioException. Uses the JVM default time zone.
    */
   private static Date shift(Date time, String unit, int amount)
         throws PalioException
   {
      try
         {
            // resolve the calendar field constant by its name
            int field =
               GregorianCalendar.class.getField(unit).getInt(
                  GregorianCalendar.class);
            GregorianCalendar gcalendar = new GregorianCalendar();
            gcalendar.setTime(time);
            // add carries into larger fields. For example, adding 1 DAY_OF_MONTH to the last day
            // of a month yields the first day of the next month.
            gcalendar.add(field, amount);
            return gcalendar.getTime();
         }
         catch (Exception e)
         {
            throw new PalioException(e);
         }
   }
   
   /**
    * Returns the integer describing index of the day of the week for the current date. 
    * @return
    *           The Long object indicating day of week (1 = Sunday etc, as in Calendar.DAY_OF_WEEK)
    */
   public static Long dayOfWeek()
   {
      return dayOfWeek(new Date());
   }
   
   /**
    * Returns the integer describing index of the day of the week for the input date. 
    * @return
    *           The Long object indicating day of week (1 = Sunday etc, as in Calendar.DAY_OF_WEEK)
    */
   public static Long dayOfWeek(Date date)
   {
      if(date==null)
      {
         return null;
      }
      GregorianCalendar gcalendar = new GregorianCalendar();
      gcalendar.setTime(date);
      return new Long(gcalendar.get(GregorianCalendar.DAY_OF_WEEK));
   }
   

   /**
    * days is indexed by DAY_OF_WEEK minus one, so it needs at least seven entries starting with
    * Sunday; DAYS_PL follows that order. A shorter array throws ArrayIndexOutOfBoundsException.
    */
   public static Object nameOfDay(Date date, Object[] days)
   {
      if (date == null)
      {
         return null;
      }
      GregorianCalendar gcalendar = new GregorianCalendar();
      gcalendar.setTime(date);
      int dayIndex = gcalendar.get(GregorianCalendar.DAY_OF_WEEK);
      return days[dayIndex-1];
   }
   
   /**
    * Returns the Polish name of the day of the week for the input date. 
    * @return
    *           The Object representing the input date in a textual version.  
    */
   public static String nameOfDayPL(Date date)
   {
      return (String)nameOfDay(date,DAYS_PL);
   }
   

   /**
    * Rolls given field in a give date by given amount.
    * 
    * @param date
    *                The date to roll.
    * @param field
    *                The name of the GregorianCalendar field which value will be changed.
    * @param amount
    *          The amount by which field's value should be changed.
    * @return
    *                The date rolled by changing given field.
    * @throws PalioException
    */
   public static Date roll(Date date, String field, Long amount)
   		throws PalioException
   {
   		if (date == null)
       	{
        	return null;
       	}
   		
   		// Unlike shift, a null field or amount returns the input date unchanged rather than null.
   		if (field == null || amount == null)
       	{
        	return date;
       	}
   		try
        {
   			GregorianCalendar gc = new GregorianCalendar();
   			gc.setTime(date);
	        int fieldValue = GregorianCalendar.class.getField(field).getInt(gc);
	        // roll changes only the named field without carrying. For example, rolling MONTH by 1
	        // from December gives January of the same year.
	        gc.roll(fieldValue, amount.intValue());
	        return gc.getTime();
        } 
        catch (Exception e)
        {
            throw new PalioException(e);
        }
   }

   /**
    * Returns the seven dates from Sunday to Saturday of the week containing date, or of the
    * current week when date is null. Each keeps the input's time of day.
    */
   public static Object[] weekDates(Date date)
   {
      if(date == null)
      {
    	  date = new Date();
      }
      GregorianCalendar gc = new GregorianCalendar();
      gc.setTime(date);
      // DAY_OF_WEEK is 1 for Sunday, so a Wednesday (4) moves back three days to the Sunday before
      // it.
      gc.add(GregorianCalendar.DAY_OF_WEEK, -1 * (gc.get(GregorianCalendar.DAY_OF_WEEK) - 1));
      Object[] ret = new Object[7];
      for (int i = 0; i < 7; i++)
      {
         ret[i] = gc.getTime();
         gc.add(GregorianCalendar.DAY_OF_WEEK, 1);
      }
      return ret;
   }

   /**
    * Returns true if first date is before second one and false if first date is not before second one or null if one of given dates is null.
    * 
    * @param date1
    *                Date that should be tested if is before second one.
    * @param date2
    *                Date that the first one should be tested if is before it.
    * @return
    *                true if date1 is before date2 and false if date1 is not before date2 or null if one of given dates is null.
    */
   public static Boolean before(Date date1, Date date2)
   {
      if(date1 == null || date2 == null)
      {
         return null;
      }
      return date1.compareTo(date2) < 0 ? Boolean.TRUE : Boolean.FALSE;
   }

   /**
    * Returns true if first date is after second one and false if first date is not after second one or null if one of given dates is null.
    * 
    * @param date1
    *                Date that should be tested if is after second one.
    * @param date2
    *                Date that the first one should be tested if is after it.
    * @return
    *                true if date1 is after date2 and false if date1 is not after date2 or null if one of given dates is null.
    */
   public static Boolean after(Date date1, Date date2)
   {
      if(date1 == null || date2 == null)
      {
         return null;
      }
      return date1.compareTo(date2) > 0 ? Boolean.TRUE : Boolean.FALSE;
   }
   
   public static Long get(Date date, String field) throws NoSuchFieldException, IllegalAccessException
   {
        if (date == null || field == null)
        {
            return null;
        }

        // Unlike the other methods, fields are read in the instance's time zone and locale. Values
        // such as HOUR_OF_DAY can therefore differ from those seen by shift or truncateTime.
        Instance instance = Instance.getCurrent().getInstance();
        Calendar calendar = Calendar.getInstance(instance.getTimeZone(), instance.getLocale());
        calendar.setTime(date);
        // field must name a constant declared in Calendar itself. An unknown name throws
        // NoSuchFieldException directly, not wrapped in PalioException.
        int f = Calendar.class.getDeclaredField(field).getInt(calendar);
        return (long)calendar.get(f);
    }

   public static Object[] compareByField(Date d1, Date d2)
         throws ParseException
   {
      return compareByField(d1, d2, Boolean.FALSE);
   }

   /**
    * Compares 2 given dates and returns array containing the difference between them as
    * {years, months, days, hours, minutes, seconds}. Without includeHours the dates are truncated
    * to whole days first. Returns null if one of the dates is null.
    */
   public static Object[] compareByField(Date d1, Date d2, Boolean includeHours)
         throws ParseException
   {
      // includeHours must not be null; compareByField(d1, d2) passes FALSE.
      if (d1 == null || d2 == null)
      {
         return null;
      }
      // Without hours both dates become local midnight, so the hour, minute and second differences
      // are always zero.
      if (!includeHours.booleanValue())
      {
         SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
         d1 = sdf.parse(sdf.format(d1));
         d2 = sdf.parse(sdf.format(d2));
      }
      Date dTmp;
      int byFlagD;

      int compareD = d1.compareTo(d2);
      // make sure that d1 is the later date
      if (compareD < 0)
      {
         // Swapping makes the result the same for either argument order, with no negative parts.
         dTmp = d1;
         d1 = d2;
         d2 = dTmp;
      }
      else if (compareD == 0)
      {
         // Equal dates, after any truncation, give six zeros without touching the calendar.
         return new Object[]
         {LONG_ZERO, LONG_ZERO, LONG_ZERO, LONG_ZERO, LONG_ZERO, LONG_ZERO};
      }
      
      GregorianCalendar calendar = new GregorianCalendar();
      
      //temporary values

      calendar.setTime(d1);
      byFlagD = calendar.get(GregorianCalendar.YEAR);
      int tempY = byFlagD;
      byFlagD = calendar.get(GregorianCalendar.MONTH);
      int tempM = byFlagD;
      byFlagD = calendar.get(GregorianCalendar.DAY_OF_MONTH);
      int tempD = byFlagD;
      byFlagD = calendar.get(GregorianCalendar.HOUR_OF_DAY);
      int tempH = byFlagD;
      byFlagD = calendar.get(GregorianCalendar.MINUTE);
      int tempMin = byFlagD;
      byFlagD = calendar.get(GregorianCalendar.SECOND);
      int tempS = byFlagD;

      //reuse to subtract
      calendar.setTime(d2);
       

      //get result date parts
      int resY, resMin, resM, resD, resH;
      resY = tempY - calendar.get(GregorianCalendar.YEAR);
      resM = tempM - calendar.get(GregorianCalendar.MONTH);
      resD = tempD - calendar.get(GregorianCalendar.DAY_OF_MONTH);
      resH = tempH - calendar.get(GregorianCalendar.HOUR_OF_DAY);
      resMin =
         tempMin - calendar.get(GregorianCalendar.MINUTE);
      int resS =
         tempS - calendar.get(GregorianCalendar.SECOND);

      // borrow from the higher fields where a difference is negative
      if (resS < 0)
      {
         resS = (60 + resS);
         resMin--;
      }
      if (resMin < 0)
      {
         resMin = (60 + resMin);
         resH--;
      }
      if (resH < 0)
      {
         resH = (24 + resH);
         if (includeHours.booleanValue())
         {
            resD--;
         }
      }
      if (resD < 0)
      {
         // The day borrow uses the length of the earlier date's month, since calendar now holds
         // d2. For example, from the 20th of a 28-day month to the 5th of the next month: resD = 5
         // - 20 = -15 becomes 28 - 15 = 13, and the month difference 1 becomes 0.
         resD = (calendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH) + resD);
         resM--;
      }
      if (resM < 0)
      {
         resM = (12 + resM);
         resY--;
      }
      // collect the result parts into one array
      Object[] resIdx = new Object[6];
      resIdx[0] = new Long(resY);
      resIdx[1] = new Long(resM);
      resIdx[2] = new Long(resD);
      resIdx[3] = new Long(resH);
      resIdx[4] = new Long(resMin);
      resIdx[5] = new Long(resS);
      return resIdx;
   }
}
