Greeting=Hallo
Pnl.Title=Bestellungen
