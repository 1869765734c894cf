/*
 * Holds a fixed set of lowercase given names, Persian names in Latin letters and common English
 * names, and says whether a string matches one. The single entry point, hit, trims and lowercases
 * its input and rejects anything under three characters. It then tries an exact lookup and, if
 * that fails, a lookup with the trailing digits removed. The set is built when the object is first
 * used and is read-only afterwards. OriginalWords.hit applies the same matching to a separate word
 * set.
 */
package com.telnefen.vpnpro

/**
 * فهرست بزرگ نام‌های اصیل (انگلیسی + فارسی لاتین‌نویس/Finglish).
 * همه حروف کوچک و بدون فضا.
 */
object OriginalNames {
    /**
     * Every entry is lowercase with no spaces, which hit relies on because it lowercases only the
     * input and then compares exactly. Some names appear more than once in the literal, such as
     * "arian", "marjan", "ladan" and "anthony". setOf keeps a single copy of each, so these
     * repeats change nothing.
     */
    private val NAMES = setOf(
        // فارسی / Finglish
        "boot","boots","ali","reza","sara","nima","arman","amir","amin",
        "arash","arian","azadeh","bahar","behnaz","behrouz","dariush",
        "davood","ehsan","elham","farhad","farzad","fateme","fatemeh",
        "fatima","fereshteh","hamed","hassan","hasan","hossein","hosein",
        "hussein","javad","kamran","kiana","leila","layla","mahdi","mahsa",
        "majid","maryam","mariam","masoud","mehdi","milad","mina",
        "mohammad","mohamad","mohammed","muhammad","mohsen","morteza",
        "nasim","nazanin","neda","niloufar","omid","parisa","parvaneh",
        "peyman","pouya","puya","ramin","roya","sahar","sajjad","samira",
        "shahram","shirin","sima","soheil","soroush","tara","yasaman",
        "zahra","zeynab","zeinab","abolfazl","narges","golnaz","shabnam",
        "pegah","kourosh","cyrus","darius","roxana","roksana","setareh",
        "setare","ayda","aida","aylin","baran","bita","dana","dara","darya",
        "elnaz","erfan","farid","farideh","forough","ghazal","hanieh",
        "hasti","hedieh","iman","kaveh","keyvan","laleh","ladan","mahdieh",
        "mandana","marjan","marzieh","masoumeh","mehran","mehrdad","mitra",
        "mojtaba","mona","nahid","navid","negar","nika","nikoo","nooshin",
        "parvin","payam","pedram","pooneh","rasoul","rasul","saba","sadegh",
        "saeed","saeid","salman","saman","sanaz","sepideh","shadi","shahin",
        "shayan","shiva","sina","soheila","soudabeh","yalda","yasmin",
        "yazdan","yousef","yusef","yusuf","zari","ziba","zohreh","naz",
        "nilou","arian","armita","behzad","babak","cambiz","kambiz",
        "esmaeil","ismail","gholam","habib","hamid","hoda","houman","jaleh",
        "jamshid","kiarash","kimia","ladan","leyla","mahboubeh","mahshid",
        "manouchehr","marjan","masoud","mehrnaz","mohammadreza","mostafa",
        "nader","nasrin","nasser","niloofar","parastoo","parvane","pouriya",
        "rahim","rahman","roshan","rostam","sahand","saman","shahla",
        "shahrokh","shapur","siavash","soraya","tahereh","tahmineh",
        "tooraj","touraj","vafa","vahid","yaghoub","yasna","zohre",
        // English (frequent)
        "adam","alex","alice","amber","amy","andrew","anna","anne",
        "anthony","ashley","austin","ben","benjamin","beth","billy","bob",
        "bobby","brandon","brian","brittany","carl","carol","caroline",
        "catherine","charles","chris","christian","christina","christopher",
        "claire","daniel","david","diana","donald","edward","elizabeth",
        "emily","emma","eric","eva","frank","george","grace","hannah",
        "harry","helen","henry","jack","jacob","james","jane","jason",
        "jennifer","jessica","john","johnny","jonathan","joseph","joshua",
        "julia","justin","karen","kate","katherine","kevin","laura","lauren",
        "lily","linda","lisa","lucas","lucy","luke","maria","mark","martin",
        "mary","matthew","megan","michael","michelle","mike","nancy",
        "natalie","nathan","nicholas","nicole","noah","oliver","olivia",
        "oscar","patricia","patrick","paul","peter","rachel","rebecca",
        "richard","robert","ryan","samantha","samuel","sarah","scott",
        "sean","sophia","sophie","stephanie","stephen","steven","susan",
        "thomas","timothy","victoria","william","zachary","joe","kim","leo",
        "max","sam","tom","tim","ian","guy","ray","ann","joy","hope","rose",
        "ruby","iris","jade","nina","luna","chloe","dylan","ethan","logan",
        "mason","aiden","jayden","gabriel","anthony","andrew","joshua",
        "nathan","aaron","adam","alan","albert","arthur","bruce","bryan",
        "calvin","cameron","carter","charles","connor","derek","dylan",
        "edward","elijah","elliot","elliott","felix","francis","frederick",
        "gabriel","gavin","gordon","graham","grant","gregory","harold",
        "harrison","howard","hunter","isaac","isaiah","ivan","jackson",
        "jake","jared","jeremy","joel","jordan","jose","julian","kyle",
        "larry","lawrence","leonard","lewis","louis","lucas","malcolm",
        "marcus","mario","marshall","martin","marvin","mason","maurice",
        "maxwell","miguel","miles","morgan","neil","nelson","nicholas",
        "norman","oscar","owen","patrick","perry","peter","philip","phillip",
        "quentin","ralph","raymond","reginald","richard","ricky","robert",
        "roger","ronald","ross","russell","ryan","samuel","sean","sebastian",
        "shawn","simon","spencer","stanley","stephen","steven","stuart",
        "taylor","terry","theodore","thomas","timothy","todd","travis",
        "trevor","tyler","victor","vincent","walter","warren","wayne",
        "wesley","william","wilson","zachary",
        // female
        "abigail","alexa","alexandra","alice","alicia","allison","alyssa",
        "amanda","amber","amelia","amy","andrea","angela","anna","anne",
        "annie","aria","ashley","audrey","ava","barbara","beatrice","bella",
        "beth","betty","beverly","bonnie","brenda","brianna","brittany",
        "brooke","camila","camille","candice","carla","carmen","carol",
        "caroline","carolyn","catherine","cathy","charlotte","chelsea",
        "cheryl","chloe","christina","christine","cindy","claire","clara",
        "claudia","courtney","crystal","cynthia","daisy","dana","daniela",
        "danielle","deborah","debra","denise","diana","diane","donna",
        "doris","dorothy","elena","elise","elizabeth","ella","ellen","emily",
        "emma","erica","erin","esther","eva","evelyn","faith","fiona",
        "florence","frances","gabriella","gabrielle","georgia","gina",
        "grace","hailey","hannah","harper","heather","helen","holly","irene",
        "isabel","isabella","ivy","jackie","jacqueline","jade","jamie",
        "jane","janet","janice","jasmine","jean","jenna","jennifer","jenny",
        "jessica","jill","joan","joanna","jocelyn","jordan","josephine","joy",
        "joyce","judith","judy","julia","julie","june","karen","kate",
        "katherine","kathleen","kathryn","kathy","katie","kayla","kelly",
        "kimberly","kristen","kristin","laura","lauren","leah","lillian",
        "lily","linda","lisa","liz","lori","louise","lucy","lydia","lynn",
        "madison","margaret","maria","marie","marilyn","martha","mary",
        "megan","melanie","melissa","mia","michelle","mildred","molly",
        "monica","nancy","naomi","natalie","nicole","nina","nora","olivia",
        "pamela","patricia","paula","peggy","penelope","rachel","rebecca",
        "rita","robin","rosa","rose","ruby","ruth","samantha","sandra",
        "sara","sarah","shannon","sharon","sheila","shirley","sophia",
        "sophie","stella","stephanie","susan","suzanne","sylvia","tammy",
        "taylor","teresa","theresa","tiffany","tina","tracy","valerie",
        "vanessa","veronica","victoria","violet","virginia","vivian","wendy",
        "whitney","zoe"
    )

    /**
     * Returns true when the normalized input is a listed name, or becomes one once its trailing
     * digits are stripped. "Reza1990" gives true. "al12" gives false because its stem "al" is too
     * short. "ali_7" gives false because the stem "ali_" is not listed, and "7reza" gives false
     * because leading digits are never removed.
     */
    fun hit(raw: String): Boolean {
        // lowercase() uses the invariant locale, so the result does not depend on the device
        // language. trim removes only outer whitespace, so inner spaces stay and prevent any
        // match.
        val s = raw.trim().lowercase()
        // Counted after trimming, so an empty or all-whitespace input returns false here without a
        // lookup.
        if (s.length < 3) return false
        // An exact hit such as "mina" returns here without computing a stem.
        if (s in NAMES) return true
        // dropLastWhile removes the whole trailing run of characters for which Char.isDigit is
        // true, which also covers non-ASCII decimal digits. "sara007" becomes "sara", and an
        // all-digit input such as "123" becomes empty.
        val stem = s.dropLastWhile { it.isDigit() }
        // The length rule applies to the stem, so "ali9" passes with stem "ali" but "al99" fails.
        // The stem != s test only short-circuits inputs with no trailing digits, whose stem equals
        // the string already rejected above.
        return stem.length >= 3 && stem != s && stem in NAMES
    }
}
