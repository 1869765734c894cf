/*
 * Holds a fixed set of lowercase reserved words and says whether a string matches one. It uses the
 * same rule as OriginalNames.hit: trim, lowercase, reject under three characters, then an exact
 * lookup, then a lookup of the digit-stripped stem.
 */
package com.telnefen.vpnpro

/**
 * فهرست کلمات رزرو (انگلیسی + فارسی لاتین‌نویس/Finglish).
 * همه حروف کوچک و بدون فضا.
 */
object OriginalWords {
    /**
     * Entries must stay lowercase and space-free because hit compares the normalized input
     * exactly. Repeated literals such as "royal", "angel" and "tehran" collapse into a single
     * element.
     */
    private val WORDS = setOf(
        // اصیل / Finglish
        "king","queen","prince","princess","god","gods","lord","lady",
        "password","passwd","master","owner","admin","root","boot","boots",
        "love","lover","heart","soul","angel","devil","royal","empire",
        "kingdom","heaven","hell","shadow","dragon","phoenix","wolf","lion",
        "tiger","eagle","star","moon","sun","gold","silver","diamond",
        "money","cash","music","song","radio","video","movie","film",
        "iran","tehran","persia","persian","farsi","nerd","telnefen","vip",
        "premium","eshgh","khoda","salam","zendegi","shah","shahbanu",
        "madar","pedar","doost","jahan","setare","khorshid","darya",
        "guest","user","users","test","null","void","true","false",
        "system","server","client","secret","private","public","official",
        "support","agent","staff","mod","moderator","super","superuser",
        "boss","chief","captain","hero","legend","magic","power","royal",
        "baby","honey","sweet","dark","light","black","white","red","blue",
        "green","pink","purple","orange","happy","lucky","dream","life",
        "death","peace","war","fire","water","earth","wind","angel",
        "demon","ghost","spirit","ninja","samurai","knight","wizard",
        "witch","fairy","unicorn","panda","bunny","kitty","puppy",
        // finglish / intimate
        "jojo","toto","momo","lolo","koko","bibo","nana","lala",
        // religion / places
        "allah","islam","muslim","quran","koran","imam","hossein","tehran",
        "shiraz","isfahan","esfahan","mashhad","tabriz","yazd","kerman",
        "ahvaz","rasht","karaj","qom","ghom","bandar",
        // reserved handles
        "nerdv","slashnerd","handlealpha","handlebeta"
    )

    /**
     * Example: " Admin42" trims and lowercases to "admin42", misses the exact lookup, strips to
     * "admin" and returns true. "12admin" returns false, since only trailing digits are removed.
     */
    fun hit(raw: String): Boolean {
        val s = raw.trim().lowercase()
        if (s.length < 3) return false
        if (s in WORDS) return true
        val stem = s.dropLastWhile { it.isDigit() }
        return stem.length >= 3 && stem != s && stem in WORDS
    }
}
