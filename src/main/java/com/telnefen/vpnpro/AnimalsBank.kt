/*
 * Holds a fixed in-memory list of thirty animal facts and offers three ways to pick one. Each fact
 * has a Persian and an English name and tip. Two pickers derive an index from the wall clock. They
 * take the whole days or whole hours elapsed since the Unix epoch, reduced modulo the list size,
 * so they walk the list in order and repeat after thirty periods. The third picker draws
 * independently on each call, so it can return the same fact twice in a row. No state is kept
 * between calls. Each clock result depends only on the current time and the list order.
 */
package com.telnefen.vpnpro

/**
 * Bank of short animal facts. "Tip of the day" picks one from the number of days since the epoch,
 * so it changes daily but is stable for ~24h.
 */
object AnimalsBank {

    /**
     * Order matters here. The clock-based pickers map period number n to index n mod size, so
     * inserting, removing or reordering entries changes which fact appears on a given day or hour.
     * The list must stay non-empty. A size of zero makes the Long modulo below throw
     * ArithmeticException, and it makes random() throw NoSuchElementException. Each entry keeps
     * the Persian (Fa) and English (En) texts side by side.
     */
    val ALL: List<AnimalFact> = listOf(
        AnimalFact(
            id = "octopus",
            nameFa = "اختاپوس",
            nameEn = "Octopus",
            tipFa = "اختاپوس سه قلب و خون آبی دارد.",
            tipEn = "Octopuses have three hearts and blue blood."
        ),
        AnimalFact(
            id = "dolphin",
            nameFa = "دلفین",
            nameEn = "Dolphin",
            tipFa = "دلفین‌ها با سوت اسم همدیگر را صدا می‌زنند.",
            tipEn = "Dolphins call each other by unique whistle names."
        ),
        AnimalFact(
            id = "elephant",
            nameFa = "فیل",
            nameEn = "Elephant",
            tipFa = "فیل‌ها مردگان گله را به یاد می‌آورند و لمس می‌کنند.",
            tipEn = "Elephants remember and gently touch lost herd members."
        ),
        AnimalFact(
            id = "owl",
            nameFa = "جغد",
            nameEn = "Owl",
            tipFa = "جغد می‌تواند گردنش را تا ۲۷۰ درجه بچرخاند.",
            tipEn = "Owls can rotate their necks up to about 270°."
        ),
        AnimalFact(
            id = "penguin",
            nameFa = "پنگوئن",
            nameEn = "Penguin",
            tipFa = "پنگوئن‌ها برای گرم ماندن به هم می‌چسبند.",
            tipEn = "Penguins huddle tightly to share warmth."
        ),
        AnimalFact(
            id = "chameleon",
            nameFa = "آفتاب‌پرست",
            nameEn = "Chameleon",
            tipFa = "آفتاب‌پرست با تغییر رنگ پیام می‌دهد، نه فقط استتار.",
            tipEn = "Chameleons change color for signaling, not only camouflage."
        ),
        AnimalFact(
            id = "honeybee",
            nameFa = "زنبور عسل",
            nameEn = "Honeybee",
            tipFa = "زنبور با رقص هشت‌شکل مسیر گل را نشان می‌دهد.",
            tipEn = "Bees use a waggle dance to share flower directions."
        ),
        AnimalFact(
            id = "axolotl",
            nameFa = "آکسولوتل",
            nameEn = "Axolotl",
            tipFa = "آکسولوتل می‌تواند دست و حتی بخش‌هایی از مغز را ترمیم کند.",
            tipEn = "Axolotls can regenerate limbs and parts of the brain."
        ),
        AnimalFact(
            id = "crow",
            nameFa = "کلاغ",
            nameEn = "Crow",
            tipFa = "کلاغ ابزار می‌سازد و چهره‌ انسان را به خاطر می‌سپارد.",
            tipEn = "Crows craft tools and remember human faces."
        ),
        AnimalFact(
            id = "giraffe",
            nameFa = "زرافه",
            nameEn = "Giraffe",
            tipFa = "زبان زرافه می‌تواند تا ۵۰ سانتی‌متر باشد.",
            tipEn = "A giraffe’s tongue can reach about 50 cm."
        ),
        AnimalFact(
            id = "koala",
            nameFa = "کوآلا",
            nameEn = "Koala",
            tipFa = "کوآلا بیشتر روز را می‌خوابد تا برگ اوکالیپتوس را هضم کند.",
            tipEn = "Koalas sleep most of the day to digest eucalyptus."
        ),
        AnimalFact(
            id = "shark",
            nameFa = "کوسه",
            nameEn = "Shark",
            tipFa = "بعضی کوسه‌ها از بوی یک قطره خون در آب زیاد حس می‌گیرند.",
            tipEn = "Some sharks detect tiny traces of blood in water."
        ),
        AnimalFact(
            id = "flamingo",
            nameFa = "فلامینگو",
            nameEn = "Flamingo",
            tipFa = "رنگ صورتی فلامینگو از غذای میگو مانند می‌آید.",
            tipEn = "Flamingos get their pink color from their diet."
        ),
        AnimalFact(
            id = "sloth",
            nameFa = "تنبل",
            nameEn = "Sloth",
            tipFa = "تنبل‌ها آن‌قدر آهسته‌اند که روی پشم‌شان جلبک سبز می‌روید.",
            tipEn = "Sloths move so slowly that algae grows on their fur."
        ),
        AnimalFact(
            id = "eagle",
            nameFa = "عقاب",
            nameEn = "Eagle",
            tipFa = "عقاب می‌تواند شکار را از فاصله چند کیلومتری ببیند.",
            tipEn = "Eagles can spot prey from kilometers away."
        ),
        AnimalFact(
            id = "panda",
            nameFa = "پاندای بزرگ",
            nameEn = "Giant panda",
            tipFa = "پاندای بزرگ بیشتر روز را فقط به خوردن بامبو می‌گذراند.",
            tipEn = "Giant pandas spend most of the day eating bamboo."
        ),
        AnimalFact(
            id = "wolf",
            nameFa = "گرگ",
            nameEn = "Wolf",
            tipFa = "گرگ‌ها با زوزه قلمرو و همبستگی گله را هماهنگ می‌کنند.",
            tipEn = "Wolves howl to coordinate territory and pack bonds."
        ),
        AnimalFact(
            id = "turtle",
            nameFa = "لاک‌پشت",
            nameEn = "Turtle",
            tipFa = "بعضی لاک‌پشت‌های دریایی ده‌ها سال بعد به همان ساحل برمی‌گردند.",
            tipEn = "Sea turtles often return to the same beach decades later."
        ),
        AnimalFact(
            id = "hummingbird",
            nameFa = "مرغ مگس",
            nameEn = "Hummingbird",
            tipFa = "مرغ مگس می‌تواند در جا بال بزند و حتی عقب برود.",
            tipEn = "Hummingbirds can hover and even fly backwards."
        ),
        AnimalFact(
            id = "kangaroo",
            nameFa = "کانگورو",
            nameEn = "Kangaroo",
            tipFa = "نوزاد کانگورو به اندازه یک لوبیا به دنیا می‌آید.",
            tipEn = "A newborn kangaroo is about the size of a jelly bean."
        ),
        AnimalFact(
            id = "polar_bear",
            nameFa = "خرس قطبی",
            nameEn = "Polar bear",
            tipFa = "پوست خرس قطبی زیر پوست سفید، سیاه است.",
            tipEn = "Polar bear skin is black under the white fur."
        ),
        AnimalFact(
            id = "frog",
            nameFa = "قورباغه",
            nameEn = "Frog",
            tipFa = "بعضی قورباغه‌ها از پوست‌شان آب می‌نوشند، نه فقط دهان.",
            tipEn = "Some frogs absorb water through their skin."
        ),
        AnimalFact(
            id = "parrot",
            nameFa = "طوطی",
            nameEn = "Parrot",
            tipFa = "طوطی‌ها می‌توانند صدای انسان را تقلید و معنی ساده یاد بگیرند.",
            tipEn = "Parrots can mimic speech and learn simple meanings."
        ),
        AnimalFact(
            id = "ant",
            nameFa = "مورچه",
            nameEn = "Ant",
            tipFa = "کلونی مورچه مثل یک مغز جمعی کار می‌کند.",
            tipEn = "An ant colony works like a collective brain."
        ),
        AnimalFact(
            id = "whale",
            nameFa = "نهنگ",
            nameEn = "Whale",
            tipFa = "آواز نهنگ‌های گوژپشت می‌تواند کیلومترها در اقیانوس برود.",
            tipEn = "Humpback whale songs can travel for kilometers."
        ),
        AnimalFact(
            id = "fox",
            nameFa = "روباه",
            nameEn = "Fox",
            tipFa = "روباه با شنیدن زیر برف، شکار را پیدا می‌کند.",
            tipEn = "Foxes hunt by listening for prey under snow."
        ),
        AnimalFact(
            id = "peacock",
            nameFa = "طاووس",
            nameEn = "Peacock",
            tipFa = "پرهای طاووس بیشتر برای جفت‌گیری‌ست تا پرواز.",
            tipEn = "A peacock’s train is mainly for courtship, not flight."
        ),
        AnimalFact(
            id = "crocodile",
            nameFa = "تمساح",
            nameEn = "Crocodile",
            tipFa = "تمساح می‌تواند دندان عوض کند؛ در طول عمر صدها دندان.",
            tipEn = "Crocodiles replace teeth throughout life — hundreds of them."
        ),
        AnimalFact(
            id = "butterfly",
            nameFa = "پروانه",
            nameEn = "Butterfly",
            tipFa = "پروانه با پاهایش هم مزه غذا را حس می‌کند.",
            tipEn = "Butterflies taste with their feet."
        ),
        AnimalFact(
            id = "seahorse",
            nameFa = "اسب دریایی",
            nameEn = "Seahorse",
            tipFa = "در اسب دریایی، نر باردار می‌شود و نوزاد می‌زاید.",
            tipEn = "Male seahorses carry pregnancy and give birth."
        )
    )

    /** Picks the animal of the day, stable for ~24 hours. */
    fun tipOfDay(): AnimalFact {
        // Integer division by 86,400,000 ms yields whole days since the epoch, so the pick changes
        // at midnight UTC rather than at local midnight. Modulo 30 then steps one entry per day.
        // For example, day 20,000 gives 20,000 mod 30 = 20, which is index 20, the polar bear. Day
        // 20,001 gives index 21, the frog. The remainder is always below the list size, so toInt()
        // loses no digits.
        val day = (System.currentTimeMillis() / 86_400_000L % ALL.size).toInt()
        // For any clock value at or after the epoch, the index lies in 0 until ALL.size, so the
        // lookup stays in range. Every call within the same UTC day returns the same fact.
        return ALL[day]
    }

    /** Picks the animal for the current hour, rotating every ~60 min. */
    fun tipForHour(): AnimalFact {
        // This uses the same scheme with 3,600,000 ms per hour. The pick advances one entry at
        // each whole UTC hour and cycles through all thirty facts every thirty hours,
        // independently of the daily pick. For example, hour 480,000 is an exact multiple of 30,
        // so it gives index 0, the octopus. Hour 480,001 gives index 1, the dolphin.
        val h = (System.currentTimeMillis() / 3_600_000L % ALL.size).toInt()
        // Calls within one hour return the same entry. Calls on either side of an hour boundary
        // return adjacent entries, wrapping from the seahorse at index 29 back to the octopus at
        // index 0.
        return ALL[h]
    }

    /** Picks a random animal fact. */
    fun random(): AnimalFact = ALL.random()
}
